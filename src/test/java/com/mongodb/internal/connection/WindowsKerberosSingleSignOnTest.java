/*
 * Unit tests for the Windows Kerberos authenticator that can run on any platform. Two helpers
 * build the authenticator in single-server mode with a null third argument, and a SASL client for
 * a fixed host name. The tests cover four checks: the mechanism is checked in the constructor, the
 * user name is checked when the client is created, the first SASL step fails where shouldUse is
 * false, and SecBufferDesc concatenates its buffers.
 */
package com.mongodb.internal.connection;

import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;
import com.sun.jna.platform.win32.Sspi;
import org.junit.jupiter.api.Test;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import static com.mongodb.internal.connection.WindowsKerberosSingleSignOn.SspiExt.SECBUFFER_PADDING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class WindowsKerberosSingleSignOnTest {

    private static WindowsKerberosSingleSignOn.KerberosSaslAuthenticator authenticator(final MongoCredential credential) {
        return new WindowsKerberosSingleSignOn.KerberosSaslAuthenticator(
                new MongoCredentialWithCache(credential), ClusterConnectionMode.SINGLE, null);
    }

    private static SaslClient client(final String user) {
        return authenticator(MongoCredential.createGSSAPICredential(user)).createSaslClient(new ServerAddress("db.example.com"));
    }

    @Test
    void takesGssapiAndRefusesOtherMechanisms() {
        assertEquals("GSSAPI", authenticator(MongoCredential.createGSSAPICredential("alice")).getMechanismName());
        // A PLAIN credential is rejected while the authenticator is being constructed, and the
        // message names the offending mechanism.
        MongoException e = assertThrows(MongoException.class,
                () -> authenticator(MongoCredential.createPlainCredential("alice", "$external", "pw".toCharArray())));
        assertEquals("Incorrect mechanism: PLAIN", e.getMessage());
    }

    @Test
    void createSaslClientNeedsUserName() {
        // A newly created client has not finished the exchange.
        assertFalse(client("alice").isComplete());
        // An empty user name fails only at client creation, and the MongoException wraps an
        // IllegalArgumentException as its cause.
        MongoException e = assertThrows(MongoException.class, () -> client(""));
        assertEquals("Kerberos error: username required", e.getMessage());
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }

    @Test
    void firstStageFailsAsSaslExceptionOffWindows() {
        // This test is skipped where shouldUse is true, because there the first step would really
        // contact SSPI.
        assumeFalse(WindowsKerberosSingleSignOn.shouldUse);
        SaslClient client = client("alice");
        // The initial empty challenge must surface as a SaslException with the "Authentication
        // failed: " prefix rather than another exception type, and the client must still report
        // itself incomplete.
        SaslException e = assertThrows(SaslException.class, () -> client.evaluateChallenge(new byte[0]));
        assertTrue(e.getMessage().startsWith("Authentication failed: "), e.getMessage());
        assertFalse(client.isComplete());
    }

    @Test
    void secBufferDescJoinsBuffersInOrder() {
        WindowsKerberosSingleSignOn.SspiExt.SecBufferDesc joined = new WindowsKerberosSingleSignOn.SspiExt.SecBufferDesc(
                new WindowsKerberosSingleSignOn.SspiExt.SecBuffer.ByReference(Sspi.SECBUFFER_TOKEN, new byte[] {1, 2}),
                new WindowsKerberosSingleSignOn.SspiExt.SecBuffer.ByReference(Sspi.SECBUFFER_DATA, new byte[] {3, 4, 5}),
                new WindowsKerberosSingleSignOn.SspiExt.SecBuffer.ByReference(SECBUFFER_PADDING, new byte[0]));
        // The buffers are joined in order: 2 token bytes plus 3 data bytes give 5 bytes, and the
        // empty padding buffer adds nothing.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, joined.getBytes());
        // The single-buffer constructor returns exactly the bytes it was given.
        assertArrayEquals(new byte[] {7, 8},
                new WindowsKerberosSingleSignOn.SspiExt.SecBufferDesc(Sspi.SECBUFFER_TOKEN, new byte[] {7, 8}).getBytes());
    }
}
