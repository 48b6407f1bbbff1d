package com.lansalia.joinnus.interfaces;

/**
 * Receives the DNI and phone the buyer enters before checkout.
 */
public interface Listener_Dni_Phone {
    /**
     * Both values arrive as strings, so a DNI keeps any leading zeros.
     */
    void datos_Adicionales(String dni, String telefono);
}
