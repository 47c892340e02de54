// Stand-in for the Google Consent SDK: the consent form (only its type is used).
package com.google.ads.consent;

public class ConsentForm {
}
