/*
 * Adds only the registered UserId to NetworkResult. It stays null until assigned.
 */
package com.cylevel.tvprogram.network;

public class RegistrationResult extends NetworkResult {

    public RegistrationResult() {
    }
    
    public RegistrationResult(Boolean success)
    {
        super(success);
    }

    public String UserId;
    
}
