// Stand-in for the billing helper's checked exception.
package com.allevel.billing.util;

public class BillingException extends Exception {
}
