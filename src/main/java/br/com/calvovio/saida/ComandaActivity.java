/*
 * Takes a comanda number from the on-screen keypad or hardware keys and opens AcoesActivity for
 * it. Enter stores a positive number in WebPedido.idComanda before starting that screen, and
 * Cancel logs the user out. onResume closes this screen whenever no user id is set.
 */
package br.com.calvovio.saida;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.calvovio.pdv7.FragmentTeclado;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebPedido;

import lib.Util;

@SuppressWarnings( { "unchecked", "SpellCheckingInspection" } )
public class ComandaActivity extends Activity implements View.OnClickListener, View.OnKeyListener
  {
  ViewGroup      rootElement;
  TextView       tvComandas;
  Button         btEnter;
  Button         btCancel;
  FragmentTeclado fTeclado;

  @Override
  protected void onCreate( Bundle savedInstanceState )
    {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_comanda );
    rootElement = findViewById( R.id.comanda );
    tvComandas = findViewById( R.id.tvComandas );
    fTeclado = ( FragmentTeclado ) getFragmentManager().findFragmentById( R.id.ftc );
    fTeclado.Configure( false, false, 12 );
    btEnter = findViewById( R.id.btEnter );
    btCancel = findViewById( R.id.btCancel );
    btEnter.setOnClickListener( this );
    btCancel.setOnClickListener( this );
    tvComandas.setOnKeyListener( this );
    }

  @Override
  protected void onResume()
    {
    super.onResume();
    // Null and 0 both mean no user, which is the state Cancel leaves behind.
    if( WebDispositivo.idUsuario == null || WebDispositivo.idUsuario == 0 ) finish();
    }

  @Override
  public void onClick( View v )
    {
    Util.Vibrate( this, 100 );
    if( v.getId() == R.id.btCancel )
      {
      WebDispositivo.idUsuario = 0;
      WebDispositivo.senhaUsuario = "0";
      finish();
      }
    else
      {
      // Values of 0 or below open nothing; the keypad is cleared either way, ready for the next
      // number.
      long n = Util.getLong( fTeclado.getValor() );
      if( n > 0 )
        {
        WebPedido.idComanda = n;
        Util.StartActivityAnim( this, AcoesActivity.class );
        }
      fTeclado.clear();
      }
    }

  @Override
  public boolean onKeyUp( int keyCode, KeyEvent event )
    {
    // Forwards key releases to onKey, so typed digits reach the keypad even when tvComandas has no
    // focus. Keys that onKey leaves, such as Back, get the default handling.
    return onKey( tvComandas, keyCode, event ) || super.onKeyUp( keyCode, event );
    }

  @Override
  public boolean onKey( View v, int keyCode, KeyEvent event )
    {
    if( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )
      {
      // Digits act on key release only; the press is consumed so the character is added once per
      // key.
      if( event.getAction() == KeyEvent.ACTION_DOWN ) return true;
      // getUnicodeChar gives the typed character, e.g. KEYCODE_7 adds "7".
      fTeclado.Add( Character.toString( ( char )event.getUnicodeChar() ) );
      return true;
      }
    if( keyCode == KeyEvent.KEYCODE_ENTER )
      {
      if( event.getAction() == KeyEvent.ACTION_DOWN ) return true;
      // Enter reuses the button's click path, including the vibration.
      btEnter.callOnClick();
      return true;
      }
    // Other keys return false so the caller's default handling applies.
    return false;
    }

  }
