/*
 * Sends plain-text mail over SMTP using the mail settings in CommonConfig. send first checks that
 * the config is usable. It then builds a session from the cached properties with a password
 * authenticator, builds a message from the configured sender and recipients, and hands it to
 * Transport.send. Messaging failures are logged with the subject only and are not passed on to the
 * caller.
 */
package info.jalralor.bankservice.services;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.config.MailConfig;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailService {

    /**
     * Built on first use and reused by every later send, so the host, port and SSL settings read
     * at that point stay in effect for the life of the class.
     */
    private static Properties sessionProperties;
    private static final Logger logger = LoggerFactory.getLogger(MailService.class);

    public static void send(String subject, String body, CommonConfig commonConfig) {
        // An invalid mail config ends the call after logging; nothing is sent and nothing is
        // thrown.
        if (!commonConfig.hasValidMailConfig()) {
            logger.error("Unable to send mail with title {} because mailing service is not properly configured", subject);
            return;
        }
        try {
            Session session = getSession(commonConfig);
            javax.mail.Message message = createMessage(session, subject, body, commonConfig);
            Transport.send(message);
        } catch (MessagingException e) {
            logger.error("Unable to send message with title {}", subject);
        }
    }

    private static Properties getSessionProperties(CommonConfig commonConfig) {
        if (sessionProperties == null) {
            MailConfig mc = commonConfig.getMailConfig();
            sessionProperties = new Properties();
            sessionProperties.put("mail.smtp.host", mc.getSmtpServerHost());
            sessionProperties.put("mail.smtp.port", Integer.toString(mc.getSmtpServerPort()));
            // The socket factory port is set to the same value as the SMTP port, which is where
            // the SSL socket factory below connects.
            sessionProperties.setProperty("mail.smtp.socketFactory.port", Integer.toString(mc.getSmtpServerPort()));
            if (mc.isUseSsl()) {
                // With SSL on, connections go through the SSL socket factory, and fallback false
                // stops the mail library from retrying over a plain socket.
                sessionProperties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                sessionProperties.setProperty("mail.smtp.socketFactory.fallback", "false");
            }
            // Authentication is always requested, so the authenticator in getSession supplies the
            // login and password.
            sessionProperties.put("mail.smtp.auth", "true");
        }
        return sessionProperties;
    }

    private static Session getSession(CommonConfig commonConfig) {
        MailConfig mc = commonConfig.getMailConfig();
        // A new Session is made for each send. The credentials are read from the config when the
        // mail library asks for them.
        return Session.getInstance(getSessionProperties(commonConfig),
                new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(mc.getLogin(), mc.getPassword());
                    }
                });
    }

    private static javax.mail.Message createMessage(Session session, String subject, String body, CommonConfig commonConfig)  throws MessagingException {
        MailConfig mc = commonConfig.getMailConfig();
        javax.mail.Message message = new MimeMessage(session);
        message.setFrom(mc.getSourceInternetAddress());
        // Every configured destination address goes into the To field.
        message.setRecipients(javax.mail.Message.RecipientType.TO, mc.getDestinationInternetAddresses());
        message.setSubject(subject);
        message.setText(body);
        return message;
    }
}
