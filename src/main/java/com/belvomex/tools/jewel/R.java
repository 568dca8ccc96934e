package com.belvomex.tools.jewel;

@SuppressWarnings({"UtilityClass", "ConstantDeclaredInAbstractClass"})
public final class R {

    private R() {}
}
