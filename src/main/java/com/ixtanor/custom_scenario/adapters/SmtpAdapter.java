package com.ixtanor.custom_scenario.adapters;

import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.mailer.Mailer;
import org.simplejavamail.api.mailer.config.TransportStrategy;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.mailer.MailerBuilder;

/** 
 * Simple JavaMail-based SMTP adapter.
 */
public class SmtpAdapter implements AutoCloseable {

  /**
   * Constructs a mail message with the parameters provided and sends it.
   * 
   * @param host SMTP server host
   * @param port SMTP server port
   * @param login authentication login
   * @param password authentication password
   * @param mailFrom FROM header value
   * @param mailTo TO header value
   * @param body mail message body
   * @param subject mail message subject
   * @throws Exception if error occurred during sending
   */
  public void sendMail(String host, int port, String login, String password, String mailFrom,
        String mailTo, String body, String subject) throws Exception {
    // The recipient address is also used as its display name.
    Email email = EmailBuilder.startingBlank()
      .to(mailTo, mailTo)
      .from(mailFrom)
      .withSubject(subject)
      .withPlainText(body)
      .buildEmail();

    // SMTP_TLS upgrades the plain connection with STARTTLS. The email validator is cleared, so
    // addresses are not checked before sending.
    Mailer mailer = MailerBuilder.withSMTPServer(host, port, login, password)
      .withTransportStrategy(TransportStrategy.SMTP_TLS)
      .clearEmailValidator()
      .buildMailer();
    
    // A mailer is built on every call and nothing is stored on the adapter, so close() has nothing
    // to release.
    mailer.sendMail(email);
  }
  
  /**
   * Constructs a mail message with the parameters provided and sends it.
   * 
   * @param host SMTP server host
   * @param login authentication login
   * @param password authentication password
   * @param mailFrom FROM header value
   * @param mailTo TO header value
   * @param body mail message body
   * @param subject mail message subject
   * @throws Exception if error occurred during sending
   */
  public void sendMail(String host, String login, String password, String mailFrom, String mailTo,
      String body, String subject) throws Exception {
    sendMail(host, -1, login, password, mailFrom, mailTo, body, subject);
  }

  @Override
  public void close() {
    // do nothing
  }
}
