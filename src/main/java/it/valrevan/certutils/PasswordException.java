package it.valrevan.certutils;

/**
 * The password given does not open the certificate file or its private key.
 */
public final class PasswordException extends Exception {
}
