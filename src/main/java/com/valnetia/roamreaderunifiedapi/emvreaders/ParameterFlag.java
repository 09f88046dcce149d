package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

/**
 * Pairs a Parameter with an on/off flag. Neither changes after construction.
 */
class ParameterFlag
{
    private Parameter parameter;
    private boolean enabled;

    public ParameterFlag(Parameter tagEnum, boolean flag)
    {
        this.parameter = tagEnum;
        this.enabled = flag;
    }
    public Parameter getParameter()
    {
        return this.parameter;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

}
