package javax.management.timer;

import com.tivoli.jmx.utils.logging.LogUtil;

import java.util.Date;

import javax.management.Notification;

/**
 * Only notificationID survives serialization; the schedule fields are transient and come back as
 * defaults.
 */
public class TimerNotification extends Notification {

  // notification ID
  private Integer notificationID;

  // emission date (i.e when the notif will be send)
  private transient Date emissionDate;

  // true if the notification is periodic
  private transient boolean isPeriodic = false;

  // true if the notification is a single shot notification
  private transient boolean isSingleShot = false;

  // period
  private transient Long period = null;

  // number of occurrences
  private transient Long numberOccurrences = null;

  /**
   * Initialize the notification attributes.
   */
  private void initialize(Date emissionDate, Integer notificationID) {
    this.emissionDate = emissionDate;
    // The time stamp starts as the creation time; update() later replaces it with the scheduled
    // emission time.
    setTimeStamp(System.currentTimeMillis());
    this.notificationID = notificationID;
  }

  /**
   * Check the parameters values, and determine the notification type.
   */
  private void checkParameters() {

    // the notification is single shot
    if (period.longValue() == 0)
      isSingleShot = true;

    // the notification is periodic
    else if ((numberOccurrences == null) || (numberOccurrences.longValue() == 0))
      isPeriodic = true;
  }

  /**
   * Used by the MBean for notifications management.
   */
  TimerNotification(String type,
                    Object source,
                    long sequenceNumber,
                    String message,
                    Date emissionDate,
                    Integer notificationID) {
    super(type, source, sequenceNumber, message);
    initialize(emissionDate, notificationID);
    // The one-shot form leaves period and numberOccurrences null, so getPeriod() and
    // getNumberOccurrences() log a warning and return null.
    isSingleShot = true;
  }

  /**
   * Used by the MBean for notifications management.
   */
  TimerNotification(String type,
                    Object source,
                    long sequenceNumber,
                    String message,
                    Date emissionDate,
                    Integer notificationID,
                    long period) {
    super(type, source, sequenceNumber, message);
    initialize(emissionDate, notificationID);
    this.period = new Long(period);
    // With no occurrence count, a zero period means single shot and any other period means
    // periodic.
    checkParameters();
  }

  /**
   * Used by the MBean for notifications management.
   */
  TimerNotification(String type,
                    Object source,
                    long sequenceNumber,
                    String message,
                    Date emissionDate,
                    Integer notificationID,
                    long period,
                    long numberOccurrences) {
    super(type, source, sequenceNumber, message);
    initialize(emissionDate, notificationID);
    this.period = new Long(period);
    this.numberOccurrences = new Long(numberOccurrences);
    // A zero period wins over the count, and a count of zero means the notification repeats
    // without limit.
    checkParameters();
  }

  /**
   * Returns the notification identifier.
   */
  public Integer getNotificationID() {
    if (notificationID == null)
      LogUtil.timer.message(2L,
                            this,
                            "getNotificationID",
                            "JMXtm0001W",
                            "notificationID");
    return notificationID;
  }

  /**
   * Returns the emission date.
   */
  Date getEmissionDate() {
    if (emissionDate == null)
      LogUtil.timer.message(2L,
                            this,
                            "getEmissionDate",
                            "JMXtm0001W",
                            "emissionDate");
    return emissionDate;
  }

  /**
   * Returns the period.
   */
  Long getPeriod() {
    if (period == null)
      LogUtil.timer.message(2L,
                            this,
                            "getPeriod",
                            "JMXtm0001W",
                            "period");
    return period;
  }

  /**
   * Returns the number of occurrences.
   */
  Long getNumberOccurrences() {
    if (numberOccurrences == null)
      LogUtil.timer.message(2L,
                            this,
                            "getNumberOccurrences",
                            "JMXtm0001W",
                            "numberOccurrences");
    return numberOccurrences;
  }

  /**
   * Return true if the notification id are equal.
   */
  boolean isEqual(Integer notificationID) {
    // Both IDs are unboxed, so a null on either side throws NullPointerException.
    return (this.notificationID.intValue() == notificationID.intValue());
  }

  /**
   * Return true if the notifications type are equal.
   */
  boolean isEqual(String type) {
    return super.getType().equals(type);
  }

  /**
   * Check if a notification is expired (period or number occurrences).
   * If Ok, update it for a new send.
   */
  boolean isExpired() {
    // compare the emission date (used on notif send) and the systime
    if (emissionDate.getTime() <= System.currentTimeMillis())
      // update for a new send, the return is true if success
      return !tryToUpdate();
    // A notification that is not yet due is never reported as expired.
    return false;
  }

  /**
   * Move the emission date past the missed periods; returns false if no
   * occurrence remains.
   */
  boolean tryToUpdate() {
    // This returns before the division, where period may be null or zero.
    if (isSingleShot)
      return false;

    // get the current time
    // get the number of previous period occurrence
    // ceil used as unsure of good result if previous send occurred in past
    // milliseconds
    long nbMissedPeriod = (long) (Math.ceil(
      ((double) (System.currentTimeMillis()) - emissionDate.getTime())
      / period.longValue()));

    // If the date was 1000, it is now 3500 and the period is 1000, the ceil of 2.5 gives 3 and the
    // new date is 4000, the first slot after now.
    if (isPeriodic) {
      emissionDate =
        new Date(emissionDate.getTime()
        + (period.longValue() * nbMissedPeriod));
      return true;
    }
    // check the number occurrence
    if (numberOccurrences.longValue() - nbMissedPeriod > 0) {
      // compute the new emission date, add the missed periods
        emissionDate =
          new Date(emissionDate.getTime()
          + (period.longValue() * nbMissedPeriod));
        // For example, 5 remaining and 3 missed leaves 2.
        numberOccurrences = new Long(numberOccurrences.longValue()
          - nbMissedPeriod);
        return true;
    }
    else {
      // no occurrence remains: move to the last emission date
      emissionDate =
        new Date(emissionDate.getTime()
          + (period.longValue() * numberOccurrences.longValue()));
      // The count reaches zero and false is returned, so isExpired() reports the notification as
      // expired.
      numberOccurrences = new Long(0);
      return false;
    }
  }

  /**
   * Return true if the notification  has to be re-added after the update.
   */
  boolean isToBeReAdded() {
    if (isSingleShot)
      return false;
    if (isPeriodic)
      return true;
    // The Long is unboxed here, so a null count would throw.
    if (numberOccurrences > 1)
      return true;
    return false;
  }

  /**
   * Update the notification for its next emission.
   */
  void update() {
    // set the time stamp
    setTimeStamp(emissionDate.getTime());
    // compute the new emission date, add one period time
    emissionDate = new Date(emissionDate.getTime() + period.longValue());
    // Only finite notifications use up an occurrence; periodic ones keep a null count.
    if (!isPeriodic)
      numberOccurrences = new Long(numberOccurrences.longValue() - 1);
  }

  /**
   * Return true if the notification  has to be added (after an update).
   */
  boolean isToBeAdded() {
    if (isSingleShot)
      return false;

    // get the current time
    // get the number of previous period occurrence
    // ceil used as unsure of good result if previous send occurred in past
    // milliseconds
    long nbMissedPeriod = (long) (Math.ceil(
      ((double) (System.currentTimeMillis()) - emissionDate.getTime())
      / period.longValue()));

    // A finite notification is added again only while fewer periods were missed than occurrences
    // remain.
    if (isPeriodic)
      return true;
    else if (nbMissedPeriod < numberOccurrences)
      return true;
    else
      return false;
  }

  /**
   * Return the number of update to do to really update and re-add a notification.
   */
  long timesToUpdate() {
    if (isSingleShot)
      return 1;

    // get the current time
    // get the number of previous period occurrence
    // ceil used as unsure of good result if previous send occurred in past
    // milliseconds
    long nbMissedPeriod = (long) (Math.ceil(
      ((double) (System.currentTimeMillis()) - emissionDate.getTime())
      / period.longValue()));

    // For a periodic notification, this is zero when the current time equals the emission date.
    if (isPeriodic)
      return nbMissedPeriod;

    // The result is capped at the remaining count, so 5 missed with 3 left gives 3.
    if (nbMissedPeriod >= numberOccurrences)
      return numberOccurrences;
    return nbMissedPeriod;
  }

}
