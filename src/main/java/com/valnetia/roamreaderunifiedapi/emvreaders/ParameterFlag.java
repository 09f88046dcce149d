/*
 * Pairs a Parameter with an enabled flag; both values are set only by the constructor and then
 * read through the getters.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

class ParameterFlag
{
    private Parameter parameter;
    private boolean enabled;

    public ParameterFlag(Parameter parameter, boolean enabled)
    {
        this.parameter = parameter;
        this.enabled = enabled;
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
