/*
 * Holds a name either as a string plus name type, or as a mechanism-specific GSSNameSpi element,
 * which makes it a mechanism name. getElement turns a plain name into an element of the wanted
 * mechanism through the manager, and rebuilds an element of another mechanism from that element's
 * string and type. export writes the exported-name token around the element's bytes, and
 * importName parses such a token back into an element. toString, name type and anonymity come from
 * the element when there is one, otherwise from the string and type.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A name: its string and type, or, for a mechanism name, the element of
 * that mechanism.
 */
public class GSSNameImpl implements GSSName {

   /**
    * Public and not final; if the OID fails to parse it stays null and the failure is only logged.
    */
   public static Oid NT_HOSTBASED_SERVICE_RFC2743;

   static {
      try {
         NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.3.6.1.5.6.2");
      } catch (GSSException e) {
         new Debug().out(Debug.OPTS_CAT_APPLICATION, "bad name type OID: " + e);
      }
   }

   /** The token id of an exported name, RFC 2743 3.2. */
   private static final byte[] EXPORT_TOKEN_ID = { 4, 1 };

   private GSSManagerImpl manager;
   private String nameStr;
   private Oid nameType;
   private GSSNameSpi element;

   GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType) {
      this.manager = manager;
      this.nameStr = name;
      this.nameType = nameType;
   }

   GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
      this.manager = manager;
      // Bytes typed NT_EXPORT_NAME are parsed as an exported token, making this a mechanism name;
      // any other type decodes them as UTF-8 text.
      if (NT_EXPORT_NAME.equals(nameType)) {
         importName(name);
      } else {
         this.nameStr = new String(name, StandardCharsets.UTF_8);
         this.nameType = nameType;
      }
   }

   GSSNameImpl(GSSManagerImpl manager, String name, Oid nameType, Oid mech) throws GSSException {
      this(manager, name, nameType);
      // Resolving the element at construction makes a name the mechanism rejects fail here rather
      // than at first use.
      this.element = getElement(mech);
   }

   GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
      this(manager, name, nameType);
      this.element = getElement(mech);
   }

   GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) {
      this.manager = manager;
      this.element = element;
   }

   // 04 01, the length of the DER OID in 2 bytes, the DER OID, the mechanism's part
   private void importName(byte[] token) throws GSSException {
      if (token == null || token.length < 4 || token[0] != EXPORT_TOKEN_ID[0]
            || token[1] != EXPORT_TOKEN_ID[1])
         I18NException.throwGSSException(GSSException.BAD_NAME, 0, "not an exported name");
      // Big-endian two-byte OID length; e.g. 00 0B means an 11-byte OID, so the mechanism's part
      // starts at offset 15.
      int oidLength = ((token[2] & 0xFF) << 8) | (token[3] & 0xFF);
      if (token.length < 4 + oidLength)
         I18NException.throwGSSException(GSSException.BAD_NAME, 0, "exported name cut short");
      Oid mech = new Oid(new ByteArrayInputStream(token, 4, oidLength));
      // The remainder, possibly empty, is the mechanism's part, handed to the manager as an
      // NT_EXPORT_NAME element.
      byte[] mechPart = new byte[token.length - 4 - oidLength];
      System.arraycopy(token, 4 + oidLength, mechPart, 0, mechPart.length);
      this.element = manager.createNameSpi(mechPart, NT_EXPORT_NAME, mech);
   }

   /**
    * This name as an element of mech.
    */
   GSSNameSpi getElement(Oid mech) throws GSSException {
      // A plain name builds a fresh element on each call; the result is not stored in this name.
      if (element == null)
         return manager.createNameSpi(nameStr, nameType, mech);
      if (element.getMechanism().equals(mech))
         return element;
      // Converts through the element's string form and type, so a mechanism that cannot parse them
      // fails here.
      return manager.createNameSpi(element.toString(), element.getStringNameType(), mech);
   }

   public GSSName canonicalize(Oid mech) throws GSSException {
      return new GSSNameImpl(manager, getElement(mech));
   }

   public boolean equals(GSSName another) throws GSSException {
      if (!(another instanceof GSSNameImpl))
         return false;
      GSSNameImpl other = (GSSNameImpl) another;
      // The other name is converted to this element's mechanism so the two elements compare like
      // with like.
      if (element != null)
         return element.equals(other.getElement(element.getMechanism()));
      // Flips the comparison so the side holding an element drives it, giving the same answer in
      // either order.
      if (other.element != null)
         return other.equals(this);
      return nameStr.equals(other.nameStr)
            && (nameType == null ? other.nameType == null : nameType.equals(other.nameType));
   }

   public boolean equals(Object another) {
      try {
         // Catches the GSSException from element conversion so Object.equals never throws; a
         // failed conversion counts as unequal.
         return (another instanceof GSSName) && equals((GSSName) another);
      } catch (GSSException e) {
         return false;
      }
   }

   public int hashCode() {
      // String.valueOf turns a null string into "null" rather than throwing.
      return String.valueOf(toString()).hashCode();
   }

   public byte[] export() throws GSSException {
      // Only mechanism names export; e.g. a 9-byte OID gives 04 01 00 09, then the OID, then the
      // mechanism's bytes, the layout importName reads.
      if (element == null)
         I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, "not a mechanism name");
      byte[] oid = element.getMechanism().getDER();
      byte[] mechPart = element.export();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(EXPORT_TOKEN_ID, 0, 2);
      stream.write(oid.length >>> 8 & 0xFF);
      stream.write(oid.length & 0xFF);
      stream.write(oid, 0, oid.length);
      stream.write(mechPart, 0, mechPart.length);
      return stream.toByteArray();
   }

   public String toString() {
      return element != null ? element.toString() : nameStr;
   }

   public Oid getStringNameType() throws GSSException {
      return element != null ? element.getStringNameType() : nameType;
   }

   public boolean isAnonymous() {
      // A plain name counts as anonymous only when its type is NT_ANONYMOUS.
      return element != null ? element.isAnonymousName() : NT_ANONYMOUS.equals(nameType);
   }

   public boolean isMN() {
      return element != null;
   }
}
