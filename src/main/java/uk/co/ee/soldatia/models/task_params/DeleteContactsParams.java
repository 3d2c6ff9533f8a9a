/*
 * Pairs an access token, which is passed to the parent, with an array of Integer ids.
 */
package uk.co.ee.soldatia.models.task_params;

public class DeleteContactsParams extends BaseTokenParams {

  /**
   * The accessors are named getIdentifiers and setIdentifiers, but a field-based serializer sees
   * this field as contactDetails.
   */
  private Integer[] contactDetails;

  public DeleteContactsParams(){}

  public DeleteContactsParams(String accessToken, Integer[] idsToRemove){
    super(accessToken);
    contactDetails = idsToRemove;
  }

  public Integer[] getIdentifiers() {
    return contactDetails;
  }

  public void setIdentifiers(Integer[] identifiers) {
    this.contactDetails = identifiers;
  }
}
