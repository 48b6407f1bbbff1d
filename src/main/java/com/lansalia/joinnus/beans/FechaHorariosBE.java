/*
 * Plain holder that pairs the Fecha string with a list of Horarios strings.
 */
package com.lansalia.joinnus.beans;

import java.util.List;

public class FechaHorariosBE
{
    private List<String> Horarios;
    private String Fecha;

    public List<String> getHorarios()
    {
        return Horarios;
    }

    /**
     * The setter stores the caller's list itself, so later changes to that list show through
     * getHorarios.
     */
    public void setHorarios(List<String> Horarios)
    {
        this.Horarios = Horarios;
    }

    public String getFecha()
    {
        return Fecha;
    }

    public void setFecha(String Fecha)
    {
        this.Fecha = Fecha;
    }
}
