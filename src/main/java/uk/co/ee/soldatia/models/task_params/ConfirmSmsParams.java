package uk.co.ee.soldatia.models.task_params;

/**
 * The phone number and the code from the SMS, sent by ConfirmSmsTask.
 */
public class ConfirmSmsParams {

  private String mPhoneNumber;
  private String mConfirmationCode;

  public ConfirmSmsParams(String phoneNumber, String confirmationCode) {
    mPhoneNumber = phoneNumber;
    mConfirmationCode = confirmationCode;
  }

  public String getPhoneNumber() {
    return mPhoneNumber;
  }

  public String getConfirmationCode() {
    return mConfirmationCode;
  }
}
