/*
 * Holds one entry of the stock list: a numeric key, a display name and a code. The no-argument
 * constructor leaves the key at 0 and both strings null until the setters run.
 */
package com.dalnovan.sgstockalert;

/**
 * One counter of the stock list: its key, name and SGX code.
 */
public class Stock {

	private int pk;
	private String name;
	private String code;

	public Stock() {
	}

	public Stock(int pk, String name, String code) {
		this.pk = pk;
		this.name = name;
		this.code = code;
	}

	public void setPK(int value) {
		this.pk = value;
	}

	public int getPK() {
		return this.pk;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}
}
