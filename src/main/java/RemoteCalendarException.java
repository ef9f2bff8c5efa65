/**
 * Reports connection failures and ERROR replies from the calendar server.
 */
class RemoteCalendarException extends Exception {
	public RemoteCalendarException(String errorMessage) {
		super(errorMessage);
	}
}
