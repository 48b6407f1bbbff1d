/*
 * Static helpers that turn the API's "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" strings into short
 * Spanish labels. They also map category keys to Spanish names and colors, parse event JSON into
 * EventoBE, format countdowns, check email text and step a NumberPicker. Each date formatter
 * parses into a Calendar in the default time zone, then builds text from the DiaDeLaSemana,
 * MesDeLaFecha, MesAbreviado and AMoPM lookups. Several of them return null when parsing fails.
 */
package com.lansalia.joinnus.utils;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.NumberPicker;

import com.lansalia.joinnus.beans.EventoBE;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class Converters {
    /**
     * Builds weekday code, day of month, month code and the last two digits of the year, e.g. "VIE
     * 5 MAR 21". Any exception, including a year shorter than four digits failing substring(2,4),
     * yields null.
     */
    public static String FormatoFechaEventoDetalle(String fecha){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try{
            cal.setTime(formato.parse(fecha));
            String newFecha= DiaDeLaSemana(cal.get(Calendar.DAY_OF_WEEK)) + " " + cal.get(Calendar.DAY_OF_MONTH) + " " +
                    MesAbreviado(cal.get(Calendar.MONTH)) + " " + String.valueOf(cal.get(Calendar.YEAR)).substring(2,4);
            return newFecha;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Produces day, upper-case three-letter month and 12-hour time, e.g. 14:05 in September gives
     * "... SET 2:05 PM". Only ParseException is caught here, so other exceptions reach the caller.
     */
    public static String FechaPopup(String fecha){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try{
            cal.setTime(formato.parse(fecha));
            String hora;
            // Calendar.HOUR runs 0 to 11, so midnight and noon read as 0 and are shown as 12.
            if(String.valueOf(cal.get(Calendar.HOUR)).equals("0")) hora = "12";
            else hora = String.valueOf(cal.get(Calendar.HOUR));
            String newFecha = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + " " + MesDeLaFecha(cal.get(Calendar.MONTH)).substring(0,3).toUpperCase() + " " +
                    hora + ":" + String.format("%02d",cal.get(Calendar.MINUTE)) + " " + AMoPM(cal.get(Calendar.AM_PM));
            return newFecha;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same 12-hour logic as FechaPopup but with a weekday code and no month, e.g. "VIE 5, 2:05
     * PM".
     */
    public static String StringDateToString(String fecha){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try{
            cal.setTime(formato.parse(fecha));
            String hora;
            if(String.valueOf(cal.get(Calendar.HOUR)).equals("0")) hora = "12";
            else hora = String.valueOf(cal.get(Calendar.HOUR));
            String newFecha = DiaDeLaSemana(cal.get(Calendar.DAY_OF_WEEK)) + " " + cal.get(Calendar.DAY_OF_MONTH) + ", " +
                    hora + ":" + String.format("%02d",cal.get(Calendar.MINUTE)) + " " + AMoPM(cal.get(Calendar.AM_PM));
            return newFecha;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Calls the picker's own declared changeValueByOne(boolean) by reflection, with access checks
     * turned off. getDeclaredMethod looks only at the runtime class, so a NumberPicker subclass
     * raises NoSuchMethodException. That failure, like the other reflection errors, is printed and
     * swallowed, and the value is left unchanged.
     */
    public static void changeValueByOne(NumberPicker sender, boolean increment){
        try {
            Method method;
            method = sender.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(sender, increment);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
    /**
     * Calendar.AM is 0; every other value, not only Calendar.PM, gives "PM".
     */
    public static String AMoPM(int valor){
        if(valor==0) return "AM";
        else return "PM";
    }
    /**
     * Takes a Calendar.DAY_OF_WEEK value; the default branch covers SUNDAY and also any
     * out-of-range number.
     */
    public static String DiaDeLaSemana(int valor){
        switch (valor){
            case Calendar.MONDAY: return "LUN";
            case Calendar.TUESDAY: return "MAR";
            case Calendar.WEDNESDAY: return "MIE";
            case Calendar.THURSDAY: return "JUE";
            case Calendar.FRIDAY: return "VIE";
            case Calendar.SATURDAY: return "SAB";
            default: return "DOM";
        }
    }

    /**
     * Month constants are zero-based (JANUARY is 0); the default covers DECEMBER and any
     * out-of-range value.
     */
    public static String MesDeLaFecha(int valor){
        switch (valor){
            case Calendar.JANUARY: return "Enero";
            case Calendar.FEBRUARY: return "Febrero";
            case Calendar.MARCH: return "Marzo";
            case Calendar.APRIL: return "Abril";
            case Calendar.MAY: return "Mayo";
            case Calendar.JUNE: return "Junio";
            case Calendar.JULY: return "Julio";
            case Calendar.AUGUST: return "Agosto";
            case Calendar.SEPTEMBER: return "Setiembre";
            case Calendar.OCTOBER: return "Octubre";
            case Calendar.NOVEMBER: return "Noviembre";
            default: return "Diciembre";
        }
    }
    /**
     * Three-letter upper-case counterpart of MesDeLaFecha, with the same zero-based input and the
     * same default to December.
     */
    public static String MesAbreviado(int valor){
        switch (valor){
            case Calendar.JANUARY: return "ENE";
            case Calendar.FEBRUARY: return "FEB";
            case Calendar.MARCH: return "MAR";
            case Calendar.APRIL: return "ABR";
            case Calendar.MAY: return "MAY";
            case Calendar.JUNE: return "JUN";
            case Calendar.JULY: return "JUL";
            case Calendar.AUGUST: return "AGO";
            case Calendar.SEPTEMBER: return "SET";
            case Calendar.OCTOBER: return "OCT";
            case Calendar.NOVEMBER: return "NOV";
            default: return "DIC";
        }
    }

    /**
     * A switch on a String throws NullPointerException for null. Any key not listed maps to
     * "Otros".
     */
    public static String CategoryToString(String categoria){
        switch (categoria){
            case "sports": return "Deportes";
            case "conf-lectures": return "Conferencias y cursos";
            case "food-drinks": return "Comidas y bebidas";
            case "art-culture": return "Arte y cultura";
            case "trip-adventure": return "Viajes y aventura";
            case "kids": return "Niños";
            case "entertainment": return "Música y entretenimiento";
            case "community-service": return "Ayuda social";
            default: return "Otros";
        }
    }

    /**
     * Same keys as CategoryToString. Unknown keys fall back to opaque black, and null throws
     * NullPointerException.
     */
    public static int CategoryToColor(String categoria){
        switch (categoria){
            case "sports": return Color.parseColor("#834d5a");
            case "conf-lectures": return Color.parseColor("#6bbda6");
            case "food-drinks": return Color.parseColor("#ed4738");
            case "art-culture": return Color.parseColor("#4caf63");
            case "trip-adventure": return Color.parseColor("#fcb040");
            case "kids": return Color.parseColor("#3d8fa7");
            case "entertainment": return Color.parseColor("#c66e6a");
            case "community-service": return Color.parseColor("#f1733d");
            default: return Color.parseColor("#000000");
        }
    }

    /**
     * Gives only the 12-hour time, with no space before the marker, e.g. 14:05 becomes "2:05PM".
     * Any exception returns null.
     */
    public static String FormatoFechaEntradaHora(String fecha){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try{
            cal.setTime(formato.parse(fecha));
            String newFecha, hora;
            if(String.valueOf(cal.get(Calendar.HOUR)).equals("0")) hora = "12";
            else hora = String.valueOf(cal.get(Calendar.HOUR));
            newFecha = hora + ":" + String.format("%02d",cal.get(Calendar.MINUTE)) +
                    AMoPM(cal.get(Calendar.AM_PM));
            return newFecha;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Each get call throws when its key is absent, and the catch turns that into null. So all
     * thirteen keys must be present for a bean to come back. The price is narrowed from double to
     * float.
     */
    public static EventoBE JsonEventoToEventoBE(String jsonEvento){
        JSONObject evento;
        try{
            evento = new JSONObject(jsonEvento);
            EventoBE eventoBE = new EventoBE();
            eventoBE.setId(evento.getInt("id"));
            eventoBE.setTitle(evento.getString("title"));
            eventoBE.setCurrency(evento.getString("currency"));
            eventoBE.setDescription(evento.getString("description"));
            eventoBE.setPrice((float) evento.getDouble("price"));
            eventoBE.setDateStart(evento.getString("dateStart"));
            eventoBE.setDateEnd(evento.getString("dateEnd"));
            eventoBE.setImageUrl(evento.getString("imageUrl"));
            eventoBE.setAddressLat(evento.getString("addressLat"));
            eventoBE.setAddressLng(evento.getString("addressLng"));
            eventoBE.setAddress(evento.getString("address"));
            eventoBE.setCity(evento.getString("city"));
            eventoBE.setCategory(evento.getString("category"));
            // Stores the JSONObject re-serialised, which can differ in key order or spacing from
            // the input string.
            eventoBE.setFormaJson(evento.toString());
            return eventoBE;
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Parses a date-only string. DiaDeLaSemana already returns upper-case codes, so the recasing
     * leaves them as they are, e.g. "VIE".
     */
    public static String SelectorFechaDiaSemana(String fecha){
        try{
            Calendar calendario = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            calendario.setTime(format.parse(fecha));
            String diaSemana = DiaDeLaSemana(calendario.get(Calendar.DAY_OF_WEEK));
            diaSemana = diaSemana.substring(0,1).toUpperCase() + diaSemana.substring(1,3);
            return diaSemana;
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Gives the day of month and the month code, e.g. "5 MAR"; the first letter is recased and the
     * other two are kept.
     */
    public static String SelectorFechaFecha(String fecha){
        try{
            Calendar calendario = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            calendario.setTime(format.parse(fecha));
            String mes = MesAbreviado(calendario.get(Calendar.MONTH));
            String newFecha = String.valueOf(calendario.get(Calendar.DAY_OF_MONTH)) + " " + mes.substring(0,1).toUpperCase() +  mes.substring(1,3);
            return newFecha;
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Expects at least two colons, as in "14:05:00". Trace: hour 14 is 13 or more, so "2"; the
     * text after the first colon is "05:00"; minute 5 becomes "05"; hour 12 or more adds " PM",
     * giving "2:05 PM". Hour 12 stays "12 ... PM", and hour 0 gives "0:15 AM". On any failure it
     * returns whatever was built so far, which may be "" or a fragment like "2:".
     */
    public static String SelectorFechaHorario(String horario){
        String nHorario = "";
        try{
            int hora = Integer.parseInt(horario.substring(0,horario.indexOf(":")));
            if(hora>=13) nHorario = String.valueOf(hora - 12);
            else nHorario = String.valueOf(hora);
            nHorario += ":";
            horario = horario.substring(horario.indexOf(":")+1,horario.length());
            int min = Integer.parseInt(horario.substring(0,horario.indexOf(":")));
            if(min<10) nHorario +="0";
            nHorario += String.valueOf(min);
            if(hora<12) nHorario += " AM";
            else nHorario += " PM";
            return nHorario;
        }catch (Exception ex){
            ex.getMessage();
            return nHorario;
        }
    }

    /**
     * Returns d2 minus d1 in milliseconds, which is negative when d2 is earlier. If either string
     * fails to parse, it returns 1000 instead.
     */
    public static long DiferenciaFechasEnMili(String d1, String d2){
        Calendar cal1 = Calendar.getInstance();
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try{
            cal1.setTime(formato.parse(d1));
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(formato.parse(d2));
            long mil1 = cal1.getTimeInMillis();
            long mil2 = cal2.getTimeInMillis();
            return mil2 - mil1;
        }catch (ParseException pe){
            return 1000;
        }
    }

    /**
     * Splits the milliseconds into whole minutes and leftover seconds, e.g. 125000 gives 2 and 5,
     * so "2:05". Minutes have no upper wrap, so 3,600,000 gives "60:00".
     */
    public static String TiempoRestanteMilis(long miliseconds){
        String tiempo = "";
        long minutos = miliseconds / (60*1000);
        long segundos = (miliseconds % (60*1000)) / 1000;
        tiempo += String.valueOf(minutos) + ":" + String.format("%02d",segundos).substring(0,2);
        return tiempo;
    }

    /**
     * Returns false for null or empty text. Otherwise the whole sequence must match Android's
     * EMAIL_ADDRESS pattern.
     */
    public static boolean CorreoValido(CharSequence correo) {
        return !TextUtils.isEmpty(correo) && Patterns.EMAIL_ADDRESS.matcher(correo).matches();
    }
}
