/*
 * Command-line program that builds a GSSAPI credential for the given user, optionally with a REALM
 * mechanism property, wraps it in the Windows Kerberos SASL authenticator in single-server mode
 * and creates a SASL client for the given host. It then asks that client for its initial response
 * and prints either the token length or the SASL error message.
 */
package com.mongodb.internal.connection;

import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.connection.ClusterConnectionMode;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Example: plays the driver's connection set-up for a GSSAPI credential and produces the saslStart payload.
 * Arguments: host[:port] user [realm].
 */
public final class KerberosSsoExample {
    public static void main(final String[] args) throws SaslException {
        // Both host and user are required, so fewer than two arguments ends the run with exit
        // status 2.
        if (args.length < 2) {
            System.err.println("usage: KerberosSsoExample host[:port] user [realm]");
            System.exit(2);
        }
        System.out.println("shouldUse: " + WindowsKerberosSingleSignOn.shouldUse);

        MongoCredential credential = MongoCredential.createGSSAPICredential(args[1]);
        if (args.length > 2) {
            // MongoCredential is immutable, so the credential carrying the realm must replace the
            // old reference.
            credential = credential.withMechanismProperty("REALM", args[2]);
        }
        WindowsKerberosSingleSignOn.KerberosSaslAuthenticator authenticator = new WindowsKerberosSingleSignOn.KerberosSaslAuthenticator(
                new MongoCredentialWithCache(credential), ClusterConnectionMode.SINGLE, null);
        SaslClient client = authenticator.createSaslClient(new ServerAddress(args[0]));
        try {
            // saslStart sends the client's initial response, made from an empty challenge
            byte[] token = client.evaluateChallenge(new byte[0]);
            System.out.println("GSSAPI: initial token of " + token.length + " bytes");
        } catch (SaslException e) {
            System.out.println("GSSAPI: " + e.getMessage());
        } finally {
            // Runs after success and after a SaslException alike, so the client is disposed either
            // way.
            client.dispose();
        }
    }
}
