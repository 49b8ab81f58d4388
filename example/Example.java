/*
 * Prints the mechanisms the manager offers and the name types of the krb5 OID, round-trips a user
 * name through its exported token, then asks for an accept-only credential for a service while
 * running as a Subject that holds a KerberosKey for it. Any GSSException that reaches the catch
 * prints its major and minor codes and ends the process with status 1.
 */
import com.ibm.security.jgss.GSSManagerImpl;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Names and an accepting credential through the GSS-API manager's Kerberos
 * mechanism. Needs no krb5.conf and no KDC.
 *
 * java -cp target/classes example/Example.java [user] [service]
 */
public class Example {
   public static void main(String[] args) throws Exception {
      // Both arguments are optional; each missing one falls back to its built-in principal.
      String user = args.length > 0 ? args[0] : "alice@EXAMPLE.COM";
      String service = args.length > 1 ? args[1] : "HTTP/www.example.com@EXAMPLE.COM";
      try {
         GSSManagerImpl manager = new GSSManagerImpl();
         Oid krb5 = new Oid("1.2.840.113554.1.2.2");
         System.out.println("mechanisms: " + Arrays.toString(manager.getMechs()));
         System.out.println("Kerberos name types: " + Arrays.toString(manager.getNamesForMech(krb5)));

         // Naming the mechanism makes this a mechanism name, which export requires; a plain name
         // would throw NAME_NOT_MN.
         GSSName name = manager.createName(user, GSSName.NT_USER_NAME, krb5);
         // With NT_EXPORT_NAME the bytes are parsed as an exported-name token, so the result is
         // again a mechanism name and equals compares mechanism elements.
         GSSName imported = manager.createName(name.export(), GSSName.NT_EXPORT_NAME);
         System.out.println("name: " + name + ", read back from its export: " + imported
               + ", name type: " + imported.getStringNameType() + ", equal: " + name.equals(imported));

         // the key stands for what a login would put in the Subject
         Subject subject = new Subject();
         subject.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal(service),
               "secret".toCharArray(), "AES128"));
         GSSName serviceName = manager.createName(service, GSSName.NT_USER_NAME, krb5);
         // The cast selects the PrivilegedExceptionAction overload, whose run may throw the
         // checked GSSException that createCredential declares.
         GSSCredential credential = Subject.doAs(subject,
               (PrivilegedExceptionAction<GSSCredential>) () -> manager.createCredential(serviceName,
                     GSSCredential.INDEFINITE_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY));
         // Any usage other than ACCEPT_ONLY is printed as its numeric constant.
         System.out.println("credential: " + credential.getName() + ", usage: "
               + (credential.getUsage() == GSSCredential.ACCEPT_ONLY ? "accept only" : credential.getUsage())
               + ", remaining lifetime: " + credential.getRemainingLifetime() + " s");
      } catch (GSSException e) {
         System.out.println("GSSException: major " + e.getMajor() + ", minor " + e.getMinor() + ": "
               + e.getMessage());
         System.exit(1);
      }
   }
}
