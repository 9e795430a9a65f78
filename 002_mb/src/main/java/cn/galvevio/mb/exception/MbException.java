/*
 * An unchecked exception that carries one ExcepFactor descriptor alongside the usual message and
 * cause.
 */
package cn.galvevio.mb.exception;

public class MbException extends RuntimeException {

	private static final long serialVersionUID = -642687262227361830L;

	private ExcepFactor excepFactor;

	/**
	 * Takes the descriptor's message as the exception message, so a null factor throws
	 * NullPointerException here.
	 */
	public MbException(ExcepFactor excepFactor) {
		super(excepFactor.getErrorMsg());
		this.excepFactor = excepFactor;
	}

	public MbException(ExcepFactor factor, String message) {
		super(message);
		this.excepFactor = factor;
	}

	public MbException(ExcepFactor factor, String message, Throwable t) {
		super(message, t);
		this.excepFactor = factor;
	}

	public ExcepFactor getExcepFactor() {
		return this.excepFactor;
	}
}
