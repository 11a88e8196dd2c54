/*
 * Unchecked exception for messaging failures that can carry an mqType label; only the
 * three-argument constructor sets it, otherwise it stays null until setMqType is called.
 */
package com.galnovex.iuap.mq.exception;

/**
 * a sub class of RuntimeException
 */
public class MqException extends RuntimeException {

	private static final long serialVersionUID = 5955129538173092487L;
	private String mqType;

	public String getMqType() {
		return mqType;
	}

	public void setMqType(String mqType) {
		this.mqType = mqType;
	}

	public MqException(String m) {
		super(m);
	}

	public MqException(String m, Throwable t) {
		super(m, t);
	}

	public MqException(String m, Throwable t, String mqType) {
		super(m, t);
		setMqType(mqType);
	}
}
