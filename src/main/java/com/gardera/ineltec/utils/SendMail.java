/*
 * Sends one HTML email over authenticated SMTP, entirely inside the constructor. It fills the
 * session properties from the given host and port, builds a message from a fixed sender to the
 * single recipient, and hands it to Transport.send. Creating the object therefore performs the
 * network send and blocks until it finishes, and any failure comes out of the constructor as an
 * exception.
 */
package com.gardera.ineltec.utils;

import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

public class SendMail {

    private MimeMessage message;
    private Session session;
    private Properties properties = new Properties();
    private InternetAddress fromAddress;

    public SendMail(String to, String subject, String text, String host, String port) throws IOException, MessagingException {
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", port);
        properties.put("mail.smtp.auth", "true");
        // A server that offers STARTTLS gets the credentials and the message over TLS.
        properties.put("mail.smtp.starttls.enable", "true");

        Authenticator authenticator = new MailAuthenticator();

        // Once a default session exists, getDefaultInstance returns that process-wide session, so
        // the host, port and authenticator from the first call stay in effect for later ones.
        session = Session.getDefaultInstance(properties, authenticator);
        session.setDebug(false);
        message = new MimeMessage(session);
        // The display-name form of InternetAddress can throw UnsupportedEncodingException, which
        // is one source of the declared IOException.
        fromAddress = new InternetAddress("noreply@mail.example", "MySafety");
        message.setFrom(fromAddress);

        InternetAddress[] toAddresses = new InternetAddress[1];
        toAddresses[0] = new InternetAddress(to);
        message.setRecipients(Message.RecipientType.TO, toAddresses);

        message.setSubject(subject);

        DataHandler mailHandler = new DataHandler(new ByteArrayDataSource(text, "text/html"));
        message.setDataHandler(mailHandler);
        Transport.send(message);
    }
}
