/*
 * Plain holder for a Hora string and a boolean estaAgotado flag, which stays false until set.
 */
package com.lansalia.joinnus.beans;

public class SelHoraBE
{
    private String Hora;
    private boolean estaAgotado;

    public boolean isEstaAgotado() {
        return estaAgotado;
    }

    public void setEstaAgotado(boolean estaAgotado) {
        this.estaAgotado = estaAgotado;
    }

    public String getHora()
    {
        return Hora;
    }

    public void setHora(String hora)
    {
        Hora = hora;
    }
}
