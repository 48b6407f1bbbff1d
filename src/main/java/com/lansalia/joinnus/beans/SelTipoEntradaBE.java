/*
 * Plain holder for Nombre, a Precio kept as text rather than a number, and the estaAgotado flag,
 * which starts false.
 */
package com.lansalia.joinnus.beans;

public class SelTipoEntradaBE
{
    private String Nombre;
    private String Precio;
    private boolean estaAgotado;

    public String getNombre()
    {
        return Nombre;
    }

    public void setNombre(String nombre)
    {
        Nombre = nombre;
    }

    public String getPrecio()
    {
        return Precio;
    }

    public void setPrecio(String precio)
    {
        Precio = precio;
    }

    /**
     * Reads the estaAgotado flag under the name isSoldOut; setEstaAgotado is its setter.
     */
    public boolean isSoldOut()
    {
        return estaAgotado;
    }

    public void setEstaAgotado(boolean estaAgotado)
    {
        this.estaAgotado = estaAgotado;
    }
}
