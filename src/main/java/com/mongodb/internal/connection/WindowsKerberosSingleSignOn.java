/*
 * Authenticates to a MongoDB server with the GSSAPI SASL mechanism on Windows by calling the
 * native SSPI functions in secur32 through JNA, instead of a Java GSS stack.
 * KerberosSaslAuthenticator hands out one KerberosSaslClient per server address, and that client
 * moves through the stages FIRST, INITIALIZE (repeated while SSPI asks to continue), NEGOTIATE and
 * COMPLETE, one stage per server challenge. Each stage delegates to a SecurityContext, which owns
 * the native credential and context handles, runs InitializeSecurityContext, DecryptMessage and
 * EncryptMessage, and frees the handles in dispose. SspiExt declares the native structures and
 * constants, and Secur32Ext binds the library functions.
 */
package com.mongodb.internal.connection;

import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.ServerApi;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.diagnostics.logging.Logger;
import com.mongodb.diagnostics.logging.Loggers;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.Sspi;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Custom-made Kerberos client for Single Sign On
 * on Windows platforms.
 * It uses the secur32 Windows API.
 */

@SuppressWarnings("Since15")
public class WindowsKerberosSingleSignOn {
    /**
     * True when the lower-cased os.name contains "win"; if the property is absent the default
     * "generic" yields false. It is computed once, when the class is initialized.
     */
    public static final boolean shouldUse = System.getProperty("os.name", "generic").toLowerCase().contains("win");

    /**
     * Shared by the authenticator, the SASL client and SecurityContext, so all Kerberos log lines
     * go to one logger.
     */
    private static final Logger LOGGER = Loggers.getLogger("connection.kerberos.3t");


    /**
     * Authenticator for the 'GSSAPI' mechanism based on the Windows Win32 API.
     */
    public static class KerberosSaslAuthenticator extends SaslAuthenticator {

        /**
         * Create a KerberosSaslAuthenticator.
         *
         * @param credentials Contains the credentials on client side, such as user and password.
         */
        public KerberosSaslAuthenticator(final MongoCredentialWithCache credentials,
                                         final ClusterConnectionMode clusterConnectionMode,
                                         final ServerApi serverApi) {
            super(credentials, clusterConnectionMode, serverApi);
            LOGGER.debug("Using Windows Acme custom-made Kerberos SSO handler");

            // The credential must name the same mechanism this authenticator returns (GSSAPI); any
            // other mechanism fails construction with a MongoException.
            String mechanism = getMongoCredentialWithCache().getAuthenticationMechanism().getMechanismName();
            if (!mechanism.equals(getMechanismName())) {
                throw new MongoException("Incorrect mechanism: " + mechanism);
            }
        }

        /**
         * A fresh client is built for every server address. The constructor's
         * IllegalArgumentException for a missing user name surfaces here as a MongoException that
         * keeps the cause; no native call happens until the first challenge.
         */
        @Override
        protected SaslClient createSaslClient(final ServerAddress serverAddress) {
            try {
                return new KerberosSaslClient(serverAddress, getMongoCredentialWithCache().getCredential());
            } catch (Exception e) {
                throw new MongoException("Kerberos error: " + e.getMessage(), e);
            }
        }

        @Override
        public String getMechanismName() {
            return MongoCredential.GSSAPI_MECHANISM;
        }
    }

    /**
     * SaslClient that talks to Windows Win32 API.
     */
    private static class KerberosSaslClient implements SaslClient {
        /**
         * Static and shared by all client instances; each construction takes the current value and
         * increments it.
         */
        private static int instanceCounter = 0;
        /**
         * instanceCounter is not synchronized, so instance numbers only tell log lines apart and may
         * repeat under concurrent construction.
         */
        private final int instanceNumber = instanceCounter++;
        /**
         * Service principal name passed to InitializeSecurityContext, for example "mongodb/h1" for
         * host h1 with no realm, or "mongodb/h1@R" when REALM is R.
         */
        private final String targetName;

        /**
         * evaluateChallenge dispatches on this value; each evaluate method sets the next stage
         * before returning its token.
         */
        private enum STAGE {
            ZERO, FIRST, INITIALIZE, NEGOTIATE, COMPLETE
        }

        /**
         * Stays null until the first challenge is evaluated; dispose releases its native handles.
         */
        private SecurityContext securityContext = null;

        private final String serviceName;
        private final String realm;
        private final String kdc;
        private final ServerAddress serverAddress;
        private final String username;
        private final char[] password;

        /**
         * Starting at FIRST makes the very first evaluateChallenge call, made for the initial
         * response, create the security context.
         */
        private STAGE currentStage = STAGE.FIRST;

        /**
         * @param serverAddress address of the server to authenticate against
         * @param credential    the client credential; a user name is required
         */
        public KerberosSaslClient(final ServerAddress serverAddress, final MongoCredential credential) {
            this.serverAddress = serverAddress;
            // Mechanism properties with defaults: REALM and KDC default to empty and SERVICE_NAME
            // to "mongodb".
            this.realm = credential.getMechanismProperty("REALM", "");
            this.kdc = credential.getMechanismProperty("KDC", "");
            this.serviceName = credential.getMechanismProperty("SERVICE_NAME", "mongodb");

            // An empty realm selects the principal form without "@realm".
            if ((realm == null) || (realm.length() <= 0)) {
                targetName = String.format("%s/%s", serviceName, serverAddress.getHost());
            } else {
                targetName = String.format("%s/%s@%s", serviceName, serverAddress.getHost(), realm);
            }

            // May be null; SecurityContext turns null into an empty array, and an empty password
            // makes it use the current logon's credentials.
            this.password = credential.getPassword();
            this.username = nullToEmpty(credential.getUserName());
            // A null user name becomes empty and is then rejected, so every constructed client has
            // a non-empty user name.
            if (username.isEmpty()) {
                LOGGER.warn("Username is empty/null - Unsupported.");
                throw new IllegalArgumentException("username required");
            }
            LOGGER.debug(String.format("[%d] Connecting to %s as user '%s'", instanceNumber, targetName, username));
        }

        /**
         * The server bytes are ignored: constructing SecurityContext acquires credentials and runs
         * the first InitializeSecurityContext with no input token. If SSPI already reports
         * completion the next stage is NEGOTIATE, otherwise INITIALIZE. An existing context is
         * only warned about and then replaced.
         */
        protected byte[] evaluateFirst(final byte[] fromServer) throws SaslException {
            if (securityContext != null) {
                LOGGER.warn("evaluateFirst(): securityContext is NOT null");
            }
            securityContext = new SecurityContext(targetName, username, password);
            currentStage = securityContext.getContinueFlag() ? STAGE.INITIALIZE : STAGE.NEGOTIATE;
            return securityContext.getToken();
        }

        /**
         * Feeds the server token into the same context; the stage stays INITIALIZE for as long as
         * SSPI returns SEC_I_CONTINUE_NEEDED.
         */
        protected byte[] evaluateInitialize(final byte[] fromServer) throws SaslException {
            securityContext.initialize(fromServer);
            currentStage = securityContext.getContinueFlag() ? STAGE.INITIALIZE : STAGE.NEGOTIATE;
            return securityContext.getToken();
        }

        /**
         * unwrap is called with a message length of 0, so the whole server message goes into the
         * stream buffer. Its result is discarded; the call serves to have DecryptMessage accept
         * the message, throwing Win32Exception otherwise.
         */
        protected byte[] evaluateNegotiate(final byte[] fromServer) throws SaslException {
            securityContext.unwrap(0, fromServer);
            byte[] usernameBytes = username.getBytes();

            // The reply is four header bytes plus the user name bytes in the platform default
            // charset; for "alice" that is 9 bytes: 01 00 00 00 followed by the five letters.
            final byte[] plaintextToSend = new byte[4 + usernameBytes.length];
            // security layer byte and maximum message size, followed by the authorization identity
            plaintextToSend[0] = 0x1;
            plaintextToSend[1] = 0;
            plaintextToSend[2] = 0;
            plaintextToSend[3] = 0;

            for (int i = 0; i < usernameBytes.length; i++) {
                plaintextToSend[4 + i] = usernameBytes[i];
            }
            // The stage becomes COMPLETE before wrap runs, so isComplete is true as soon as this
            // method returns its signed reply.
            currentStage = STAGE.COMPLETE;
            return securityContext.wrap(plaintextToSend);
        }

        /**
         * A null response is replaced with an empty array. Any Throwable, including the
         * IllegalStateException for a call after COMPLETE, is logged and rethrown as a
         * SaslException carrying only the message text, not the cause.
         */
        public byte[] evaluateChallenge(final byte[] challenge) throws SaslException {
            LOGGER.debug(String.format("[%d] evaluateChallenge(challenge: %d bytes) and currently on stage %s",
                    instanceNumber, challenge.length, currentStage));

            try {
                byte[] response;
                switch (currentStage) {
                    case ZERO:
                        response = new byte[0];
                        currentStage = STAGE.FIRST;
                        break;
                    case FIRST:
                        response = evaluateFirst(challenge);
                        break;
                    case INITIALIZE:
                        response = evaluateInitialize(challenge);
                        break;
                    case NEGOTIATE:
                        response = evaluateNegotiate(challenge);
                        break;
                    default:
                        LOGGER.error("evaluateChallenge() called on stage COMPLETE");
                        throw new IllegalStateException("Protocol error: SASL conversation is already complete.");
                }
                response = (response == null) ? new byte[0] : response;
                LOGGER.debug(
                        String.format("[%d] evaluateChallenge(.) response:%d bytes - new stage is %s", instanceNumber, response.length, currentStage));
                return response;
            } catch (Throwable t) {
                LOGGER.error("ERROR: evaluateChallenge() current stage = " + currentStage, t);
                throw new SaslException("Authentication failed: " + t.getMessage());
            }
        }

        /**
         * Does nothing when no challenge has been evaluated yet, because the context is created
         * lazily in evaluateFirst.
         */
        public void dispose() throws SaslException {
            if (securityContext != null) {
                securityContext.dispose();
            }
        }

        public String getMechanismName() {
            return MongoCredential.GSSAPI_MECHANISM;
        }

        /**
         * Returning true makes the SASL caller evaluate an empty challenge before the first server
         * round trip, and that call runs the FIRST stage.
         */
        public boolean hasInitialResponse() {
            return true;
        }

        /**
         * True only after the NEGOTIATE stage has produced its reply.
         */
        public boolean isComplete() {
            return currentStage == STAGE.COMPLETE;
        }

        /**
         * Always throws: this client provides no message protection after authentication finishes.
         */
        public byte[] unwrap(final byte[] incoming, final int offset, final int len) throws SaslException {
            LOGGER.error("unwrap(.) is not supported");
            throw new SaslException(this.getClass().getSimpleName() + ".unwrap(): Operation not supported");
        }

        /**
         * Always throws, for the same reason as unwrap.
         */
        public byte[] wrap(final byte[] outgoing, final int offset, final int len) throws SaslException {
            LOGGER.error("wrap(.) is not supported");
            throw new SaslException(this.getClass().getSimpleName() + ".wrap(): Operation not supported");
        }

        /**
         * Every property name yields null, and each call is logged as an error.
         */
        public Object getNegotiatedProperty(final String propName) {
            LOGGER.error(String.format("KerberosSaslClient.getNegotiatedProperty(\"%s\"): This method is NOT expected to be called. null returned", propName));
            return null;
        }
    }

    /**
     * Holds one SSPI conversation. The constructor acquires outbound credentials and produces the
     * first token; later calls to initialize, unwrap and wrap reuse the same context handle, and
     * dispose releases both handles.
     */
    private static class SecurityContext {
        /**
         * Output buffer of the most recent InitializeSecurityContext call, read by getToken.
         */
        protected SspiExt.SecBufferDesc token;
        protected Sspi.CtxtHandle ctxHandle;
        protected Sspi.CredHandle credHandle;
        /**
         * Stays true until InitializeSecurityContext returns SEC_E_OK; callers use it to choose
         * between the INITIALIZE and NEGOTIATE stages.
         */
        protected boolean continueFlag = true;
        protected final String targetName;
        /**
         * Security package name passed to AcquireCredentialsHandle.
         */
        protected final String securityPackage = "Kerberos";

        protected final String userName;
        protected final char[] password;

        public SecurityContext(final String targetName, final String userName, final char[] password) {
            // If credential acquisition or the first initialize throws, the finally block frees
            // any handle already obtained; after success the flag is cleared so the handles
            // outlive the constructor.
            boolean shouldDispose = true;
            this.userName = nullToEmpty(userName);
            // without a password the credentials of the current logon are used
            this.password = password == null ? new char[0] : Arrays.copyOf(password, password.length);

            try {
                // Assigned inside the try because initialize, called below, needs it as the
                // principal name.
                this.targetName = targetName;

                token = null;
                ctxHandle = new Sspi.CtxtHandle();
                initCredentialsHandle(securityPackage);
                initialize(new byte[0]);
                shouldDispose = false;
            } finally {
                if (shouldDispose) {
                    dispose();
                }
            }
        }

        /**
         * Builds outbound credentials for the package. With an empty password or empty user name,
         * no identity is passed and SSPI uses the logon session's credentials; otherwise an
         * identity structure carries the user name and password with no domain. A non-zero status
         * is logged and thrown as Win32Exception.
         */
        protected void initCredentialsHandle(final String securityPackage) {
            // Constant null pointer used for the logon id and the get-key argument.
            final Pointer zeroPointer = Pointer.createConstant(0);
            credHandle = new Sspi.CredHandle();
            final Sspi.TimeStamp expiryTimestamp = new Sspi.TimeStamp();

            final int rc;
            if ((password.length == 0) || userName.isEmpty()) {
                LOGGER.debug("SecurityContext.initCredentialsHandle(..) Ignoring username/password");
                rc = Secur32Ext.INSTANCE.AcquireCredentialsHandle(
                        null,
                        securityPackage,
                        Sspi.SECPKG_CRED_OUTBOUND,
                        zeroPointer,
                        null,
                        0,
                        zeroPointer,
                        credHandle,
                        expiryTimestamp);
            } else {
                LOGGER.debug("SecurityContext.initCredentialsHandle(..) IMPERSONATION (using username/password)");
                SspiExt.AuthIdentityPtr identity = new SspiExt.AuthIdentityPtr(userName, password);
                rc = Secur32Ext.INSTANCE.AcquireCredentialsHandle(
                        null,
                        securityPackage,
                        Sspi.SECPKG_CRED_OUTBOUND,
                        zeroPointer,
                        identity,
                        0,
                        zeroPointer,
                        credHandle,
                        expiryTimestamp);
            }

            // Zero is SEC_E_OK; every other status counts as failure.
            if (0 != rc) {
                LOGGER.error("AcquireCredentialsHandle() ERROR: " + getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            LOGGER.debug("AcquireCredentialsHandle() SUCCESS");
        }

        /**
         * An empty or null server token means no input buffer, which is the case on the first
         * call. The output buffer starts at MAX_TOKEN_SIZE and, on SEC_E_BUFFER_TOO_SMALL or
         * SEC_E_INSUFFICIENT_MEMORY, the call is retried with MAX_TOKEN_SIZE added each time, so
         * the third attempt uses three times that size.
         */
        public void initialize(final byte[] fromServer) {
            final IntByReference pfContextAttr = new IntByReference();
            int tokenSize = SspiExt.MAX_TOKEN_SIZE;
            final SspiExt.SecBufferDesc tokenFromServer = (fromServer == null || fromServer.length == 0) ?
                    null
                    : new SspiExt.SecBufferDesc(Sspi.SECBUFFER_TOKEN, fromServer);

            int loopCounter = 0;
            int rc;
            do {
                loopCounter++;

                final Sspi.TimeStamp expiryTimestamp = new Sspi.TimeStamp();
                token = new SspiExt.SecBufferDesc(Sspi.SECBUFFER_TOKEN, tokenSize);

                // The first call passes a null context because ctxHandle has not been filled yet;
                // later calls continue the existing context, and the handle returned by each call
                // replaces it.
                Sspi.CtxtHandle newCtx = new Sspi.CtxtHandle();
                rc = Secur32Ext.INSTANCE.InitializeSecurityContext(
                        credHandle,
                        ctxHandle.isNull() ? null : ctxHandle,
                        targetName,
                        Sspi.ISC_REQ_MUTUAL_AUTH,
                        0,
                        SspiExt.SECURITY_NETWORK_DREP,
                        tokenFromServer,
                        0,
                        newCtx,
                        token,
                        pfContextAttr,
                        expiryTimestamp);
                ctxHandle = newCtx;
                switch (rc) {
                    // SEC_E_OK falls through into the SEC_I_CONTINUE_NEEDED break after clearing
                    // continueFlag, so both codes end the loop and differ only in the flag.
                    case W32Errors.SEC_E_OK:
                        continueFlag = false;
                    case W32Errors.SEC_I_CONTINUE_NEEDED:
                        break;
                    case W32Errors.SEC_E_INSUFFICIENT_MEMORY:
                    case W32Errors.SEC_E_BUFFER_TOO_SMALL:
                        tokenSize += SspiExt.MAX_TOKEN_SIZE;
                        break;
                    // Any other status is logged with the number of attempts and thrown as
                    // Win32Exception.
                    default:
                        LOGGER.error(String.format("InitializeSecurityContext()*%d times ERROR: %s", loopCounter, getErrorMessage(rc)));
                        throw new Win32Exception(rc);
                }
            } while ((rc == W32Errors.SEC_E_BUFFER_TOO_SMALL) || (rc == W32Errors.SEC_E_INSUFFICIENT_MEMORY));

            LOGGER.debug(String.format("InitializeSecurityContext()*%d times SUCCESS", loopCounter));
        }

        public boolean getContinueFlag() {
            return continueFlag;
        }

        /**
         * Returns the bytes of the latest output buffer using the size recorded for it.
         */
        public byte[] getToken() {
            return token.getBytes();
        }

        /**
         * Splits the input at messageLength: the first part goes into a DATA buffer and the rest
         * into a STREAM buffer. With messageLength 0 and 32 input bytes, DATA is empty (size 0,
         * null pointer) and STREAM holds all 32. A messageLength larger than the input makes
         * arraycopy throw.
         */
        public byte[] unwrap(final int messageLength, final byte[] encryptedBytes) {
            LOGGER.debug(String.format("unwrap()ing %d bytes of data", encryptedBytes.length));

            byte[] encryptedMessage = new byte[messageLength];
            System.arraycopy(encryptedBytes, 0, encryptedMessage, 0, messageLength);

            int securityTrailerLength = encryptedBytes.length - messageLength;
            byte[] securityTrailer = new byte[securityTrailerLength];
            System.arraycopy(encryptedBytes, messageLength, securityTrailer, 0, securityTrailerLength);

            final SspiExt.SecBufferDesc bufferDesc = new SspiExt.SecBufferDesc(
                    new SspiExt.SecBuffer.ByReference(Sspi.SECBUFFER_DATA, encryptedMessage),
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_STREAM, securityTrailer));
            // Receives the protection quality reported by DecryptMessage; it is not inspected.
            final NativeLongByReference pfQOP = new NativeLongByReference();
            final int rc = Secur32Ext.INSTANCE.DecryptMessage(
                    ctxHandle,
                    bufferDesc,
                    new NativeLong(0L),
                    pfQOP);
            if (rc != 0) {
                LOGGER.error("DecryptMessage() ERROR: " + getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            LOGGER.debug("DecryptMessage() SUCCESS");

            // Returns the concatenated contents of both buffers after decryption.
            return bufferDesc.getBytes();
        }

        /**
         * Asks the context for its trailer and block sizes, then builds three buffers in order: a
         * TOKEN buffer the size of the trailer, the DATA to sign, and a PADDING buffer of block
         * size. The result is their concatenation; a 12-byte trailer, 9 data bytes and 8-byte
         * block give 29 bytes if the recorded sizes are left unchanged.
         */
        public byte[] wrap(final byte[] inBytes) {
            LOGGER.debug(String.format("wrap()ing %d bytes of data", inBytes.length));

            final SspiExt.SecurityPackageContextSizes sizes = new SspiExt.SecurityPackageContextSizes();
            int rc = Secur32Ext.INSTANCE.QueryContextAttributes(
                    ctxHandle,
                    SspiExt.QUERY_CONTEXT_ATTRIBUTES_SIZES,
                    sizes);

            if (rc != 0) {
                LOGGER.error("QueryContextAttributes() ERROR: " + getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            LOGGER.debug("QueryContextAttributes() SUCCESS");

            final SspiExt.SecBufferDesc secBufferDesc = new SspiExt.SecBufferDesc(
                    new SspiExt.SecBuffer.ByReference(Sspi.SECBUFFER_TOKEN, new byte[sizes.SecurityTrailer]),
                    new SspiExt.SecBuffer.ByReference(Sspi.SECBUFFER_DATA, inBytes),
                    new SspiExt.SecBuffer.ByReference(SspiExt.SECBUFFER_PADDING, new byte[sizes.BlockSize])
            );

            // Sign the data without encrypting it.
            rc = Secur32Ext.INSTANCE.EncryptMessage(
                    ctxHandle,
                    SspiExt.ENCRYPT_QUALITY_WrapNoEncrypt,
                    secBufferDesc,
                    0);
            if (rc != 0) {
                LOGGER.error("EncryptMessage() ERROR: " + getErrorMessage(rc));
                throw new Win32Exception(rc);
            }
            LOGGER.debug("EncryptMessage() SUCCESS");
            return secBufferDesc.getBytes();
        }

        /**
         * Each handle is freed at most once and nulled afterwards. The two blocks are guarded
         * separately, so a failure in deleting the context still lets the credentials be freed;
         * non-zero statuses are only logged.
         */
        public void dispose() {
            try {
                if (!((ctxHandle == null) || ctxHandle.isNull())) {
                    int rc = Secur32Ext.INSTANCE.DeleteSecurityContext(ctxHandle);
                    ctxHandle = null;
                    if (0 != rc) {
                        LOGGER.warn("DeleteSecurityContext() ERROR: " + getErrorMessage(rc));
                    } else {
                        LOGGER.debug("DeleteSecurityContext() SUCCESS");
                    }
                }
            } catch (Throwable ignore) {
                // failures during clean-up are ignored
            }
            try {
                if (!((credHandle == null) || credHandle.isNull())) {
                    int rc = Secur32Ext.INSTANCE.FreeCredentialsHandle(credHandle);
                    credHandle = null;
                    if (0 != rc) {
                        LOGGER.warn("FreeCredentialsHandle() ERROR: " + getErrorMessage(rc));
                    } else {
                        LOGGER.debug("FreeCredentialsHandle() SUCCESS");
                    }
                }
            } catch (Throwable ignore) {
                // failures during clean-up are ignored
            }
        }

        /**
         * Frees the native handles of a context whose dispose was never called; any error is
         * printed and the superclass finalizer still runs.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                this.dispose();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * Extended SSPI AuthN and AuthZ
     */
    public interface SspiExt extends Sspi {
        /**
         * Quality flag passed to EncryptMessage by wrap.
         */
        int ENCRYPT_QUALITY_WrapNoEncrypt = 0x80000001;
        /**
         * Data representation value passed to InitializeSecurityContext.
         */
        final int SECURITY_NETWORK_DREP = 0x0;
        /**
         * Buffer type of the padding buffer that wrap builds.
         */
        final int SECBUFFER_PADDING = 9;
        /**
         * Buffer type of the trailer buffer that unwrap builds.
         */
        final int SECBUFFER_STREAM = 10;
        /**
         * Default Flags of the identity structure, marking its strings as Unicode to match the
         * WString fields.
         */
        final int SEC_WINNT_AUTH_IDENTITY_UNICODE = 2;
        /**
         * Attribute id that makes QueryContextAttributes fill a SecurityPackageContextSizes.
         */
        final int QUERY_CONTEXT_ATTRIBUTES_SIZES = 0;

        /**
         * Passed by reference as the auth data of AcquireCredentialsHandle. Field order must match
         * the native layout, and the lengths count characters without a terminator, so "alice"
         * gives UsernameLength 5.
         */
        public static class AuthIdentityPtr extends Structure implements Structure.ByReference {
            public WString Username;
            public int UsernameLength;
            public WString Domain;
            public int DomainLength;
            public WString Password;
            public int PasswordLength;
            public int Flags = SEC_WINNT_AUTH_IDENTITY_UNICODE;

            public AuthIdentityPtr(final String username, final char[] password) {
                this.Username = new WString(username);
                this.UsernameLength = username.length();
                this.Password = new WString(new String(password));
                this.PasswordLength = password.length;
                this.Domain = null;
                this.DomainLength = 0;
            }

            /**
             * JNA lays out the native struct in this order, so changing it changes the memory the
             * library reads.
             */
            protected List<String> getFieldOrder() {
                return Arrays.asList(new String[] {
                        "Username",
                        "UsernameLength",
                        "Domain",
                        "DomainLength",
                        "Password",
                        "PasswordLength",
                        "Flags"});
            }
        }

        /**
         * Mirrors one native buffer: its size, its type and a pointer to its bytes, in that field
         * order.
         */
        public static class SecBuffer extends Structure {
            public static class ByReference extends SspiExt.SecBuffer implements Structure.ByReference {
                public ByReference() {
                    super();
                }

                public ByReference(final int type, final int size) {
                    super(type, size);
                }

                public ByReference(final int type, final byte[] token) {
                    super(type, token);
                }
            }

            public int sizeOfBuffer;
            public int BufferType = 0;
            public Pointer bufferPtr;

            protected List<String> getFieldOrder() {
                return Arrays.asList(new String[] {"sizeOfBuffer", "BufferType", "bufferPtr"});
            }

            public SecBuffer() {
                super();
            }

            /**
             * Allocates native memory of the requested size for SSPI to write output into.
             */
            public SecBuffer(final int type, final int size) {
                super();
                this.sizeOfBuffer = size;
                this.bufferPtr = new Memory(size);
                this.BufferType = type;
            }

            /**
             * Copies the token into new native memory; an empty token gives size 0 and a null
             * pointer.
             */
            public SecBuffer(final int type, final byte[] token) {
                super();
                this.BufferType = type;

                if (token == null | token.length == 0) {
                    this.sizeOfBuffer = 0;
                    this.bufferPtr = null;
                } else {
                    this.sizeOfBuffer = token.length;
                    this.bufferPtr = new Memory(token.length);
                    this.bufferPtr.write(0, token, 0, token.length);
                }
            }

            /**
             * Returns null when no native memory is attached, otherwise sizeOfBuffer bytes from
             * it.
             */
            public byte[] getBytes() {
                return (this.bufferPtr == null) ? null : this.bufferPtr.getByteArray(0, this.sizeOfBuffer);
            }
        }

        /**
         * Mirrors a native buffer descriptor: a version, a buffer count and a pointer to the first
         * of a contiguous run of buffers.
         */
        public static class SecBufferDesc extends Structure {
            public int ulVersion = 0;
            public int numOfBuffers = 1;
            public SecBuffer.ByReference bufferPtr = new SecBuffer.ByReference();

            public SecBufferDesc(final SecBuffer.ByReference... buffers) {
                super();
                this.numOfBuffers = buffers.length;
                // toArray turns the single default buffer into a contiguous block of numOfBuffers
                // structures; each is filled from the arguments, and write() copies the Java
                // fields into native memory so the native call sees them.
                final SecBuffer[] intermediate = (SecBuffer[]) bufferPtr.toArray(numOfBuffers);

                for (int i = 0; i < numOfBuffers; i++) {
                    SecBuffer source = buffers[i];
                    SecBuffer dest = intermediate[i];
                    dest.BufferType = source.BufferType;
                    dest.sizeOfBuffer = source.sizeOfBuffer;
                    dest.bufferPtr = source.bufferPtr;
                }
                this.write();
            }

            /**
             * Single-buffer form holding a copy of the token; numOfBuffers keeps its default of 1.
             */
            public SecBufferDesc(final int type, final byte[] token) {
                super();
                this.bufferPtr = new SecBuffer.ByReference(type, token);
            }

            /**
             * Single-buffer form with an empty buffer of the given size, used as an output buffer.
             */
            public SecBufferDesc(final int type, final int tokenSize) {
                this.bufferPtr = new SecBuffer.ByReference(type, tokenSize);
            }

            protected List<String> getFieldOrder() {
                return Arrays.asList(new String[] {"ulVersion", "numOfBuffers", "bufferPtr"});
            }

            /**
             * One buffer returns its bytes directly, which may be null; several buffers are
             * concatenated in order; a count of zero or less gives an empty array.
             */
            public byte[] getBytes() {
                if (this.numOfBuffers == 1) {
                    //Simple
                    return this.bufferPtr.getBytes();
                } else if (this.numOfBuffers > 1) {
                    //Complex token
                    SecBuffer[] array = (SecBuffer[]) this.bufferPtr.toArray(this.numOfBuffers);

                    // Total size is the sum of the recorded sizes, for example 12 + 9 + 8 = 29.
                    int bytesToAllocate = 0;
                    for (int i = 0; i < this.numOfBuffers; i++) {
                        bytesToAllocate += array[i].sizeOfBuffer;
                    }

                    byte[] bytes = new byte[bytesToAllocate];
                    int bufferIndex = 0;
                    for (int i = 0; i < this.numOfBuffers; i++) {
                        SecBuffer currentBuffer = array[i];
                        byte[] bytesToCopy = currentBuffer.getBytes();
                        // Buffers without native memory are skipped, so the index advances only by
                        // the bytes actually copied.
                        if (bytesToCopy != null) {
                            System.arraycopy(bytesToCopy, 0, bytes, bufferIndex, bytesToCopy.length);
                            bufferIndex += bytesToCopy.length;
                        }
                    }

                    return bytes;
                } else {
                    //Zero buffers
                    return new byte[0];
                }
            }
        }

        /**
         * Filled by QueryContextAttributes; wrap reads BlockSize and SecurityTrailer from it.
         */
        public static class SecurityPackageContextSizes extends Structure {
            public int MaxToken;
            public int MaxSignature;
            public int BlockSize;
            public int SecurityTrailer;

            protected List<String> getFieldOrder() {
                return Arrays.asList(new String[] {"MaxToken", "MaxSignature", "BlockSize", "SecurityTrailer"});
            }

        }
    }

    /**
     * Extended Secur32 (SSPI for Win32 platform only) AuthN and AuthZ
     */
    public interface Secur32Ext extends StdCallLibrary {
        /**
         * Loads secur32 once, when the interface is initialized, with JNA's Unicode options, so
         * String arguments are passed as wide-character strings.
         */
        public static final Secur32Ext INSTANCE = Native.loadLibrary("secur32", Secur32Ext.class, W32APIOptions.UNICODE_OPTIONS);

        /**
         * Each binding returns the native status code; the callers treat 0 as success and throw
         * Win32Exception otherwise.
         */
        int EncryptMessage(
                Sspi.CtxtHandle phContext,
                int fQOP,
                SspiExt.SecBufferDesc pMessage,
                int MessageSeqNo);

        int DecryptMessage(
                Sspi.CtxtHandle phContext,
                SspiExt.SecBufferDesc pMessage,
                NativeLong MessageSeqNo,
                NativeLongByReference pfQOP);

        int AcquireCredentialsHandle(
                String pszPrincipal,
                String pszPackage,
                int fCredentialUse,
                Pointer pvLogonID,
                SspiExt.AuthIdentityPtr pAuthData,
                int pGetKeyFn,
                Pointer pvGetKeyArgument,
                Sspi.CredHandle phCredential,
                Sspi.TimeStamp ptsExpiry);

        int FreeCredentialsHandle(Sspi.CredHandle phCredential);

        /**
         * Parameter order and types must match the native function, since JNA maps them by
         * position.
         */
        int InitializeSecurityContext(
                Sspi.CredHandle phCredential,
                Sspi.CtxtHandle phContext,
                String pszTargetName,
                int fContextReq,
                int Reserved1,
                int TargetDataRep,
                SspiExt.SecBufferDesc pInput,
                int Reserved2,
                Sspi.CtxtHandle phNewContext,
                SspiExt.SecBufferDesc pOutput,
                IntByReference pfContextAttr,
                Sspi.TimeStamp ptsExpiry);

        int DeleteSecurityContext(Sspi.CtxtHandle phContext);

        int QueryContextAttributes(
                Sspi.CtxtHandle phContext,
                int ulAttribute,
                SspiExt.SecurityPackageContextSizes pBuffer);
    }

    /**
     * Builds a log text from the code in hexadecimal, a symbolic name for six listed codes or
     * "(other)", and the system message for the code. An unlisted code gives "0x" plus its hex
     * digits, " (other) " and the formatted system text.
     */
    private static String getErrorMessage(final int resultCode) {
        String message = "0x" + Integer.toHexString(resultCode);

        switch (resultCode) {
            case W32Errors.SEC_E_OK:
                message += " SEC_E_OK (not an error) ";
                break;
            case W32Errors.SEC_E_CRYPTO_SYSTEM_INVALID:
                message += " SEC_E_CRYPTO_SYSTEM_INVALID ";
                break;
            case W32Errors.SEC_E_INVALID_HANDLE:
                message += " SEC_E_INVALID_HANDLE ";
                break;
            case W32Errors.SEC_E_QOP_NOT_SUPPORTED:
                message += " SEC_E_QOP_NOT_SUPPORTED ";
                break;
            case W32Errors.SEC_E_UNSUPPORTED_FUNCTION:
                message += " SEC_E_UNSUPPORTED_FUNCTION ";
                break;
            case W32Errors.SEC_E_MESSAGE_ALTERED:
                message += " SEC_E_MESSAGE_ALTERED ";
                break;
            default:
                message += " (other) ";
                break;
        }
        // The code goes through HRESULT_FROM_WIN32 before Kernel32Util formats its message text.
        WinNT.HRESULT hr = W32Errors.HRESULT_FROM_WIN32(resultCode);
        message += Kernel32Util.formatMessage(hr);

        return message;
    }

    /**
     * Lets both the client and SecurityContext treat a missing user name as empty.
     */
    private static String nullToEmpty(final String s) {
        return s == null ? "" : s;
    }
}
