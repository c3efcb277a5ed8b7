package com.torrofen.printservice;

/**
 * The outcome of a discovery, setup, print or scan. A failure carries its ResultType, which is
 * per-constant state: every holder of the constant sees the type set last.
 */
public enum Result {

	OK, CANCEL, DISCOVER_ERROR, PRINTING_ERROR, SETUP_ERROR, SCAN_ERROR;

	private ResultType type = ResultType.EMPTY;

	public void setType(ResultType type) {
		this.type = type;
	}

	public ResultType getType() {
		// OK always reports ResultType.OK, whatever type was set.
		switch (this) {
			case OK:
				return ResultType.OK;
			default:
				return this.type;
		}
	}

}
