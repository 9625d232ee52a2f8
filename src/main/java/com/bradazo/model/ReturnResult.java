/*
 * Holds what the async connection tasks hand back to the activity: a message, a numeric result
 * code, a success flag and a BradazoUser.
 */
package com.bradazo.model;

public class ReturnResult {
	private String resultMessge;
	private int resultCode;
	private boolean result;
	private BradazoUser userData;
	
	public ReturnResult(String resultMessge, int resultCode, boolean result,
			BradazoUser userData) {
		super();
		this.resultMessge = resultMessge;
		this.resultCode = resultCode;
		this.result = result;
		this.userData = userData;
	}

	/**
	 * Leaves every field at its default: a null message and user, false, and code 0, which the
	 * activity treats as a connection failure.
	 */
	public ReturnResult() {

	}

	public String getResultMessge() {
		return resultMessge;
	}

	public void setResultMessge(String resultMessge) {
		this.resultMessge = resultMessge;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public BradazoUser getUserData() {
		return userData;
	}

	public void setUserData(BradazoUser userData) {
		this.userData = userData;
	}

}
