// Stand-in for the platform's exception: an error code whose message is formatted with the arguments.
package kd.bos.exception;

public class KDException extends RuntimeException {

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(String.format(errorCode.getMessage(), args), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
