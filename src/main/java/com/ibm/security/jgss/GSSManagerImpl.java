/*
 * Implements GSSManager by handing the listing and ordering of mechanisms to a MechanismRegistry.
 * It builds name, credential and context wrappers that receive this manager, so they can call back
 * into it later. The *Spi and createMech* methods look up a MechanismFactory by Oid and report
 * BAD_MECH when none is registered. A static block builds the public mechanism Oid constants from
 * a string table. useSubjectCredsOnly reads a system property through a privileged action.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl extends GSSManager 
{
  /**
   * Created by the constructor and used by every lookup. Provider order set through
   * addProviderAtFront and addProviderAtEnd changes which factory getFactory returns.
   */
  private MechanismRegistry registry = null;
  public static Oid MECH_TYPE_KRB5;
  public static Oid MECH_TYPE_KRB5_RFC1510;
  public static Oid MECH_TYPE_SPKM1;
  public static Oid MECH_TYPE_SPKM2;
  public static Oid MECH_TYPE_SPNEGO;
  
  public static final String GSS_PROVIDER_PROPERTY_PREFIX = "GssApiMechanism.";
  /**
   * Computed once at class load: "GssApiMechanism." has 16 characters, so this is 16.
   */
  public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();


   private static String[] strings = {
      xorToString(xorChars("")), //0
      xorToString(xorChars("")), //1
      xorToString(xorChars("")), //2
      xorToString(xorChars("")), //3
      xorToString(xorChars("")), //4
      xorToString(xorChars("")), //5
      xorToString(xorChars("")), //6
      xorToString(xorChars(""))  //7

   };   
   static{
     // strings must be declared above this block, because static initializers run in textual order
     // and the array would otherwise still be null. If one Oid fails to parse, the assignments
     // after it are skipped and those constants stay null.
     try{
      MECH_TYPE_KRB5 = new Oid(strings[7]); 
      MECH_TYPE_KRB5_RFC1510 = new Oid(strings[6]);
      MECH_TYPE_SPKM1 = new Oid(strings[5]);    
      MECH_TYPE_SPKM2 = new Oid(strings[4]);
      MECH_TYPE_SPNEGO = new Oid(strings[3]);
     } catch(Exception e){
       // Parse failures are only logged under the credential category, so class loading goes on
       // even when some constants are missing.
       new Debug().out(Debug.OPTS_CAT_CREDENTIAL, xorToString(xorChars("")) + e);
    }
  }
  
  /**
   * The registry is built eagerly, so any GSSException it raises comes out of this constructor.
   */
  public GSSManagerImpl() throws GSSException 
  {
    registry = new MechanismRegistry();
  }

  public Oid [] getMechs() 
  {
    return registry.getMechs();
  }

  public Oid [] getMechsForName (Oid nametype) 
  {
    return registry.getMechsForName (nametype);
  }

  public Oid[] getNamesForMech (Oid mech) throws GSSException 
  {
    return registry.getNamesForMech(mech);
  }

  /**
   * Each createName and createCredential overload passes this manager to the wrapper, which later
   * calls createNameSpi or createMechCredential to resolve mechanism-specific elements.
   */
  public GSSName createName(String nameStr, Oid nameType) throws GSSException 
  {
    return new GSSNameImpl(this, nameStr, nameType);
  }

  public GSSName createName(byte[] name, Oid nameType) throws GSSException 
  {
    return new GSSNameImpl(this, name, nameType);
  }

  public GSSName createName(String nameStr,  Oid nameType, 
			    Oid mech) throws GSSException 
  {
    return new GSSNameImpl(this, nameStr, nameType, mech);
  }

  public GSSName createName(byte [] name, Oid nameType, 
			    Oid mech) throws GSSException 
  {
    return new GSSNameImpl(this, name, nameType, mech);
  }

  public GSSCredential createCredential(int usage) 
    throws GSSException 
  {
    return new GSSCredentialImpl(this, usage);
  }

  public GSSCredential createCredential(GSSName aName, int lifetime,  
					Oid mech, int usage) throws GSSException
  {
    return new GSSCredentialImpl(this, aName, lifetime, mech, usage);
  }


  public GSSCredential createCredential(GSSName aName, int lifetime,  
					Oid [] mechs, int usage) 
    throws GSSException
  {
    return new GSSCredentialImpl(this, aName, lifetime, mechs, usage);
  }


  /**
   * The three createContext overloads start an initiator context with a peer, an acceptor context
   * from credentials, or a context rebuilt from an exported token.
   */
  public GSSContext createContext(GSSName peer, Oid mech, 
				  GSSCredential myCred, int lifetime) 
    throws GSSException
  {
    return new GSSContextImpl(this, peer, mech, myCred, lifetime);
  }

  public GSSContext createContext(GSSCredential myCred) 
    throws GSSException 
  {
    return new GSSContextImpl(this, myCred);
  }

  public GSSContext createContext (byte [] interProcessToken) 
    throws GSSException 
  {
    return new GSSContextImpl(this, interProcessToken);
  }

  /**
   * Changes the registry's provider order, which affects the factories returned by getMechFactory
   * from then on.
   */
  public void addProviderAtFront(Provider p, Oid mech) 
    throws GSSException
  {
    registry.addProviderAtFront(p, mech);
  }

  public void addProviderAtEnd(Provider p, Oid mech) 
    throws GSSException 
  {
    registry.addProviderAtEnd(p, mech);
  }

  /**
   * With no property set, the result is true. Otherwise Boolean parsing applies: "TRUE" gives
   * true, and "yes" or "1" gives false.
   */
  public static boolean useSubjectCredsOnly() {
    String prop = (String)
      (AccessController.doPrivileged(new SubjectCredsPropertyAction()));
    return (prop == null ? true : 
	    new Boolean(prop).booleanValue());
  }

  //
  // Package private
  //

  final static Oid getKrb5Type()
  {
    return MECH_TYPE_KRB5;
  }

  /**
   * Returns null when no provider is registered for the Oid; each caller below checks for that.
   */
  MechanismFactory getMechFactory(Oid mech)
  {
    return registry.getFactory(mech);
  }


  /**
   * The factory is looked up by nameType, and mech goes to getNameElement. A missing factory is
   * reported through throwGSSException with BAD_MECH and the nameType's text as the message
   * argument.
   */
  GSSNameSpi createNameSpi(String name, Oid mech, Oid nameType) throws GSSException {
         
    MechanismFactory factory = getMechFactory(nameType);

    if(factory == null)  
        I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                            strings[1], new String[] {nameType.toString()});
    
    return factory.getNameElement(name, mech);

  }

  GSSNameSpi createNameSpi(byte [] name, Oid mech, Oid nameType) throws GSSException {
            
    MechanismFactory factory = getMechFactory(nameType);   
    if(factory == null)  
        I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                            strings[1], new String[] {nameType.toString()});
    return factory.getNameElement(name, mech);
    
  }

  /**
   * A missing factory is reported with BAD_MECH and the mech's text. Otherwise the name, lifetime,
   * usage and type pass unchanged to the factory's credential element.
   */
  public GSSCredentialSpi createMechCredential(GSSNameSpi aName, int lifetime, int usage, 
                               int type, Oid mech) throws GSSException {
                                   
    MechanismFactory factory = getMechFactory(mech);
    if(factory == null) 
       I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                        strings[2], new String[] {mech.toString()});
    return factory.getCredentialElement(aName, lifetime, usage, type);
    
  }

  /**
   * The four createMechContext overloads differ only in which getMechanismContext variant they
   * call. Each first resolves the factory and reports BAD_MECH with the same message when it is
   * absent.
   */
  public GSSContextSpi createMechContext(GSSNameSpi peer, GSSCredentialSpi myCred, 
                                         int lifetime, Oid mech) throws GSSException {
            
    MechanismFactory factory = getMechFactory(mech);
    if(factory == null) 
       I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                          strings[0], new String[] {mech.toString()});
    return factory.getMechanismContext(peer,myCred,lifetime);
    
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech) 
    throws GSSException 
  {
    
    MechanismFactory factory = getMechFactory(mech);
    if(factory == null) 
       I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                          strings[0], new String[] {mech.toString()});
    return factory.getMechanismContext(myCred);
    
  }

  public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mech, GSSContext spkmSession)
    throws GSSException
  {
    
    MechanismFactory factory = getMechFactory(mech);
    if(factory == null) 
       I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                         strings[0], new String[] {mech.toString()});
    return factory.getMechanismContext(myCred, spkmSession);
    
  }

  public GSSContextSpi createMechContext(byte [] exportedContext, Oid mech)
    throws GSSException 
  {
    
    MechanismFactory factory = getMechFactory(mech);
    if(factory == null) 
       I18NException.throwGSSException(GSSException.BAD_MECH, 0, 
                                          strings[0], new String[] {mech.toString()});
    return factory.getMechanismContext(exportedContext);
     
  }

  
  /**
   * Wraps an existing mechanism name element, so no factory lookup or parsing happens here.
   */
  public GSSNameImpl createName(GSSNameSpi nameElement) throws GSSException {
        
    return new GSSNameImpl(this, nameElement); 
    
  }

  GSSCredentialImpl createCredentialImpl(GSSCredentialSpi element) throws GSSException {
        
    return new GSSCredentialImpl(this, element); 
    
  }
   
    /**
     * One-character inputs get an extra XOR with 6, which combines with the index-0 key 9 in
     * xorToString to a net XOR of 15.
     */
    private static char[] xorChars(String s) {
      char[] ca = s.toCharArray();
      // only a single-character value gets this extra mask
      if (ca.length == 1)
         ca[0] = (char)(ca[0] ^ 6);
      return ca;
}
/**
 * Same scheme as in Debug but with its own keys (0:9, 1:86, 2:31, 3:18, 4:6), chosen by index mod
 * 5. The array is changed in place and the interned String is returned.
 */
private static String xorToString(char[] value) {
   for(int i=0; i<value.length; i++){
      switch(i%5){
         case(1):
            value[i] = (char)(value[i] ^ 86);
            break;
         case(2):
            value[i] = (char)(value[i] ^ 31);
            break;
         case(3):
            value[i] = (char)(value[i] ^ 18);
            break;
         case(4):
            value[i] = (char)(value[i] ^ 6);
            break;
         default:
            value[i] = (char)(value[i] ^ 9);
            break;
      }
   }
return new String(value).intern();
}
}
