package ca.melrilia.can24.helper.inapppurchase.utility;

/**
 * Outcome of an in-app billing operation: the billing response code and a message.
 */
public class IabResult {
	int _response;
	String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public boolean isSuccess() {
		return _response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message + " (response: " + _response + ")";
	}
}
