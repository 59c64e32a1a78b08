/*
 * Supplies the SMTP login that the JavaMail session requests when the server asks for
 * authentication.
 */
package com.gardera.ineltec.utils;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator {
    MailAuthenticator() {
        super();
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Each call returns a new object holding the same fixed username and password.
        return new PasswordAuthentication("SMTP_USERNAME_PLACEHOLDER", "SMTP_PASSWORD_PLACEHOLDER");
    }
}
