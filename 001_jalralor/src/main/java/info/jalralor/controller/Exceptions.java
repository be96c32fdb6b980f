package info.jalralor.controller;

public final class Exceptions {

	private Exceptions() {
	}

	/**
	 * The board did not answer or refused the request.
	 */
	public static class OperationFailed extends Exception {
		private static final long serialVersionUID = 1L;

		public OperationFailed(String message) {
			super(message);
		}
	}
}
