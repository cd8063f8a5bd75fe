package ads;

/**
 * Handed to a ReportStream by its caller; receives each decoded "~" line of the ad server's
 * response.
 */
public interface MessageListener {
  /**
   * Gets only the decoded text, without the "~" or surrounding spaces.
   */
  void onMessage(String message);
}
