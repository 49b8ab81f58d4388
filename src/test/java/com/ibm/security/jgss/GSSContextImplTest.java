/*
 * Drives GSSManagerImpl end to end with TestMechanism installed ahead of the built-in mechanisms.
 * The manager creates the contexts, a two-token round trip establishes both sides, and the
 * resulting contexts then wrap, unwrap, sign, verify and export using the mechanism's XOR key and
 * CRC32 MIC. Other cases check how provider order sets the manager's mechanism list, how an
 * acceptor built from a credential settles on the incoming token's mechanism, and that a
 * credential refuses a second element for one mechanism. The helpers assertMajor and doAs come
 * from GSSManagerImplTest.
 */
package com.ibm.security.jgss;

import static com.ibm.security.jgss.GSSManagerImplTest.assertMajor;
import static com.ibm.security.jgss.GSSManagerImplTest.doAs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.util.Arrays;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GSSContextImplTest {

   /**
    * Puts TestMechanism first so it becomes the manager's default mechanism; its provider maps the
    * OID to the factory class.
    */
   private static GSSManagerImpl managerWithTestMechanism() throws GSSException {
      GSSManagerImpl manager = new GSSManagerImpl();
      manager.addProviderAtFront(TestMechanism.provider(), TestMechanism.oid());
      return manager;
   }

   @Test
   public void contextsOfACallersMechanismEstablishAndProtectMessages() throws Exception {
      GSSManagerImpl manager = managerWithTestMechanism();
      Oid mech = TestMechanism.oid();
      GSSContext initiator = manager.createContext(manager.createName("server", GSSName.NT_USER_NAME), mech,
            null, GSSContext.DEFAULT_LIFETIME);
      GSSContext acceptor = manager.createContext((GSSCredential) null);

      // The initiator's first call has no input, so TestMechanism's context picks its key and
      // returns a token ending in that key byte. The acceptor reads that last byte and replies
      // with one byte. The initiator's second call then has input of length 1, which marks it
      // established.
      byte[] token = initiator.initSecContext(new byte[0], 0, 0);
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      acceptor.acceptSecContext(new ByteArrayInputStream(token), reply);
      initiator.initSecContext(reply.toByteArray(), 0, reply.size());
      assertTrue(initiator.isEstablished() && acceptor.isEstablished());
      assertEquals(mech, acceptor.getMech());
      // The target name is the peer given to createContext, while TestMechanism's acceptor always
      // reports "client" as the source.
      assertEquals("server", initiator.getTargName().toString());
      assertEquals("client", acceptor.getSrcName().toString());

      byte[] msg = "hello".getBytes();
      byte[] wrapped = initiator.wrap(msg, 0, msg.length, new MessageProp(true));
      // With the shared key 0x5A every byte flips, e.g. 'h' (0x68) wraps to 0x32, so the wrapped
      // bytes differ from the message.
      assertFalse(Arrays.equals(msg, wrapped));
      assertArrayEquals(msg, acceptor.unwrap(wrapped, 0, wrapped.length, new MessageProp(true)));
      ByteArrayOutputStream unwrapped = new ByteArrayOutputStream();
      // The stream form of unwrap, with a null MessageProp, runs the other way, from acceptor to
      // initiator, under the same key.
      initiator.unwrap(new ByteArrayInputStream(acceptor.wrap(msg, 0, msg.length, null)), unwrapped, null);
      assertArrayEquals(msg, unwrapped.toByteArray());

      byte[] mic = acceptor.getMIC(msg, 0, msg.length, null);
      initiator.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, null);
      byte[] other = "hellO".getBytes();
      // Changing one letter changes the CRC32 over key and message, so the text MIC no longer
      // matches and verifyMIC raises BAD_MIC.
      assertMajor(GSSException.BAD_MIC, () -> initiator.verifyMIC(mic, 0, mic.length, other, 0, other.length, null));

      // The acceptor's export carries its key byte, so the imported context can unwrap the token
      // the initiator wrapped earlier.
      GSSContext imported = manager.createContext(acceptor.export());
      assertArrayEquals(msg, imported.unwrap(wrapped, 0, wrapped.length, null));
   }

   @Test
   public void acceptorNeedsAnInitialContextToken() throws Exception {
      GSSContext acceptor = managerWithTestMechanism().createContext((GSSCredential) null);
      // An acceptor that has received no token cannot export yet and reports NO_CONTEXT.
      assertMajor(GSSException.NO_CONTEXT, acceptor::export);
      assertMajor(GSSException.DEFECTIVE_TOKEN, () -> acceptor.acceptSecContext(new byte[] { 1, 2 }, 0, 2));
   }

   @Test
   public void acceptorWithACredentialTakesTheTokensMechanism() throws Exception {
      GSSManagerImpl manager = new GSSManagerImpl();
      // Added behind the built-in mechanisms with a null OID; the credential below names no
      // particular mechanism either.
      manager.addProviderAtEnd(TestMechanism.provider(), null);
      Subject subject = new Subject();
      // The subject holds a key for the service, so acquiring an accept-only credential inside
      // doAs can succeed.
      subject.getPrivateCredentials().add(new KerberosKey(new KerberosPrincipal("svc@TEST.ORG"), new byte[16], 17, 1));
      GSSName service = manager.createName("svc@TEST.ORG", GSSName.NT_USER_NAME);
      GSSCredential credential = doAs(subject, () -> manager.createCredential(service,
            GSSCredential.DEFAULT_LIFETIME, (Oid[]) null, GSSCredential.ACCEPT_ONLY));
      GSSContext acceptor = manager.createContext(credential);
      byte[] token = manager.createContext(service, TestMechanism.oid(), null, GSSContext.DEFAULT_LIFETIME)
            .initSecContext(new byte[0], 0, 0);
      // The acceptor was built from a credential rather than a mechanism, and it ends on
      // TestMechanism because that is the mechanism of the token it receives.
      acceptor.acceptSecContext(token, 0, token.length);
      assertTrue(acceptor.isEstablished());
      assertEquals(TestMechanism.oid(), acceptor.getMech());
   }

   @Test
   public void providersAreOrderedAndMustOfferTheMechanism() throws Exception {
      GSSManagerImpl manager = managerWithTestMechanism();
      Oid mech = TestMechanism.oid();
      // Adding a provider at the front makes its mechanism the first one listed.
      assertEquals(mech, manager.getMechs()[0]);
      Provider provider = TestMechanism.provider();
      manager.addProviderAtEnd(provider, null);
      manager.addProviderAtEnd(provider, null);
      // Adding the same provider at the end twice neither duplicates nor moves TestMechanism, and
      // the built-in Kerberos mechanism stays after it, so the list holds exactly these two.
      assertEquals(Arrays.asList(mech, new Oid("1.2.840.113554.1.2.2")), Arrays.asList(manager.getMechs()));
      // A preference for an OID the provider does not offer is BAD_MECH, and so is a provider
      // offering no mechanism at all.
      assertMajor(GSSException.BAD_MECH, () -> manager.addProviderAtFront(provider, new Oid("1.2.3.4")));
      assertMajor(GSSException.BAD_MECH, () -> manager.addProviderAtEnd(new Provider("Empty", 1.0, "none") {
      }, null));
   }

   @Test
   public void addingAtTheEndWhatAPreferenceCoversIsIgnored() throws Exception {
      GSSManagerImpl manager = new GSSManagerImpl();
      Provider provider = TestMechanism.provider();
      manager.addProviderAtFront(provider, TestMechanism.oid());
      // The end entry covers a mechanism already preferred at the front, so it changes nothing and
      // TestMechanism stays first.
      manager.addProviderAtEnd(provider, TestMechanism.oid());
      assertEquals(TestMechanism.oid(), manager.getMechs()[0]);
   }

   @Test
   public void credentialHoldsOneElementAMechanism() throws Exception {
      GSSManagerImpl manager = managerWithTestMechanism();
      GSSName name = manager.createName("server", GSSName.NT_USER_NAME);
      GSSCredential credential = manager.createCredential(name, GSSCredential.DEFAULT_LIFETIME,
            TestMechanism.oid(), GSSCredential.INITIATE_AND_ACCEPT);
      assertEquals(GSSCredential.INITIATE_AND_ACCEPT, credential.getUsage());
      // The credential already holds a TestMechanism element, so adding another one for the same
      // mechanism is DUPLICATE_ELEMENT even with a different usage.
      assertMajor(GSSException.DUPLICATE_ELEMENT, () -> credential.add(name, 0, 0, TestMechanism.oid(),
            GSSCredential.ACCEPT_ONLY));
   }
}
