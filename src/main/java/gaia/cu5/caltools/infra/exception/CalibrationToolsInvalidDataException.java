/*
 * Exception for invalid calibration data; both constructors pass their message, and optionally a
 * causing exception, straight to GaiaRuntimeException.
 */
package gaia.cu5.caltools.infra.exception;

import gaia.cu1.tools.exception.GaiaRuntimeException;

public class CalibrationToolsInvalidDataException extends GaiaRuntimeException {
	private static final long serialVersionUID = 1L;

	public CalibrationToolsInvalidDataException(String message) {
		super(message);
	}

	public CalibrationToolsInvalidDataException(String message, Exception e) {
		super(message, e);
	}

}
