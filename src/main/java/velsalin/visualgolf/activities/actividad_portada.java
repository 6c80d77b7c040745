/*
 * Declares an Activity with no members of its own, so all behaviour comes from Activity.
 */
package velsalin.visualgolf.activities;

import android.app.Activity;

public class actividad_portada extends Activity
{
}
