// Stands in for the TrivialDrive sample's IabResult: a billing response code and its message.
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int m_nResponse;
    private final String m_strMessage;

    public IabResult(int response, String message) {
        m_nResponse = response;
        m_strMessage = message;
    }

    public boolean isSuccess() {
        return m_nResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + m_strMessage + " (response: " + m_nResponse + ")";
    }
}
