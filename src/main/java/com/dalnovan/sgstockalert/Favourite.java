/*
 * Holds one watched stock as a serializable record. The five-argument constructor fills the alert
 * thresholds (code, low and high price, volume, message flag), and setters fill the quote fields,
 * display order and key. Values are stored and returned as given, with no checks and no links
 * between fields. Two methods do more: getLastdone falls back to the previous close, and toString
 * prints only the key, identity and thresholds.
 */
package com.dalnovan.sgstockalert;

import java.io.Serializable;

public class Favourite implements Serializable {

	/**
	 * Starts as null, so an instance built with the no-argument constructor has no code until
	 * setCode is called.
	 */
	private String code = null;
	private String rem;
	private String status;
	private String name;
	private double pv; // PreviousClose
	private double l; // Low
	private double h; // High
	private double o; // Open
	private int sv; // Seller Volume
	private double s; // Selling price
	private int bv; // Buyer Volume
	private double b; // Buying price
	private int vl; // Total Volume
	private double change;
	private double low;
	private double high;
	private int volume;
	/**
	 * wantMsg, hasPriceAlert and numberOfMsg are plain ints; no range or meaning of their values
	 * is enforced here.
	 */
	private int wantMsg;
	private int hasPriceAlert;
	private int numberOfMsg;
	private double lastdone;
	private int displayorder;
	private int pk;

	public Favourite() {
	}

	/**
	 * Only the threshold fields are set, and change is reset to 0 explicitly; every quote field
	 * keeps its default of 0 or null.
	 */
	public Favourite(String code, double low, double high, int vol, int msg) {
		this.code = code;
		this.low = low;
		this.high = high;
		this.volume = vol;
		this.wantMsg = msg;
		this.change = 0;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public String getStatus() {
		return this.status;
	}

	public void setRem(String value) {
		this.rem = value;
	}

	public String getRem() {
		return this.rem;
	}

	public void setPV(double value) {
		this.pv = value;
	}

	public double getPV() {
		return this.pv;
	}

	public void setL(double value) {
		this.l = value;
	}

	public double getL() {
		return this.l;
	}

	public void setH(double value) {
		this.h = value;
	}

	public double getH() {
		return this.h;
	}

	public void setO(double value) {
		this.o = value;
	}

	public double getO() {
		return this.o;
	}

	public void setSV(int value) {
		this.sv = value;
	}

	public int getSV() {
		return this.sv;
	}

	public void setS(double value) {
		this.s = value;
	}

	public double getS() {
		return this.s;
	}

	public void setBV(int value) {
		this.bv = value;
	}

	public int getBV() {
		return this.bv;
	}

	public void setB(double value) {
		this.b = value;
	}

	public double getB() {
		return this.b;
	}

	public void setVL(int value) {
		this.vl = value;
	}

	public int getVL() {
		return this.vl;
	}

	public void setChange(double value) {
		this.change = value;
	}

	public double getChange() {
		return this.change;
	}

	public void setVolume(int value) {
		this.volume = value;
	}

	public int getVolume() {
		return this.volume;
	}

	public void setHasPriceAlert(int value) {
		this.hasPriceAlert = value;
	}

	public int getHasPriceAlert() {
		return this.hasPriceAlert;
	}

	public void setNumberOfMsg(int value) {
		this.numberOfMsg = value;
	}

	public int getNumberOfMsg() {
		return this.numberOfMsg;
	}

	public void setLastdone(double value) {
		this.lastdone = value;
	}

	/**
	 * Any value below 0.0001 counts as no trade and returns the previous close instead. This
	 * includes the default 0 of a never-set field and any negative value; for example, lastdone 0
	 * with pv 1.25 returns 1.25.
	 */
	public double getLastdone() {
		if (lastdone < 0.0001)
			return pv;
		else
			return lastdone;
	}

	public void setHigh(double value) {
		this.high = value;
	}

	public double getHigh() {
		return this.high;
	}

	public void setLow(double value) {
		this.low = value;
	}

	public double getLow() {
		return this.low;
	}

	public void setWantMsg(int value) {
		this.wantMsg = value;
	}

	public int getWantMsg() {
		return this.wantMsg;
	}

	public void setDisplayorder(int value) {
		this.displayorder = value;
	}

	public int getDisplayorder() {
		return this.displayorder;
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

	@Override
	public String toString() {
		// Quote fields are left out, so two records with the same thresholds but different prices
		// print the same.
		String s = "(" + pk + ") " + name + " " + code + " Low:" + low
				+ " High:" + high + " Vol:" + volume + " WantMsg:" + wantMsg;
		return s;
	}

}
