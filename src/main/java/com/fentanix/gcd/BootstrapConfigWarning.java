package com.fentanix.gcd;

/**
 * Class to encapsulate bootstrap configuration tool warnings.
 * <p>
 * Bootstrap configuration tool warnings have an integer error code and a
 * string describing the warning.
 */
public class BootstrapConfigWarning extends BootstrapConfigException
{
    /**
     * Constructor with a warning code.
     */
    public BootstrapConfigWarning(int code)
    {
        // Since this extends BootstrapConfigException, a handler for that type also catches
        // warnings. Catch this type first to tell them apart.
        super(code);
    }

    /**
     * Constructor with a warning code and a String giving the warning.
     */
    public BootstrapConfigWarning(int code, String source)
    {
        super(code, source);
    }
}
