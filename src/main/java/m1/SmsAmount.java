package m1;

// Checks an SMS amount, with its commas removed, before it is parsed.
public final class SmsAmount {
    private SmsAmount() {}

    // True for a plain decimal amount: digits, then at most one decimal point with digits after it.
    public static boolean isValid(String amount) {
        return amount != null && amount.matches("[0-9]+(\\.[0-9]+)?");
    }
}
