/*
 * Login screen that marks the device as TipoPDV.SAIDA, starts AutenticacaoServices and sends each
 * keypad password to ValidaUsuario. The service answers through Then, whose result string decides
 * the next step. It may show an error, finish, open configuration, continue to ComandaActivity or
 * offer an update link.
 */
package br.com.calvovio.saida;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.calvovio.pdv7.FragmentTeclado;
import br.com.calvovio.pdv7.Services.AutenticacaoServices;
import br.com.calvovio.pdv7.TipoPDV;
import br.com.calvovio.pdv7.WS2.PromiseThen;
import br.com.calvovio.pdv7.WebDispositivo;
import br.com.calvovio.pdv7.WebTerminal;

import lib.Util;

@SuppressWarnings( { "unchecked", "SpellCheckingInspection" } )
public class LoginActivity extends Activity implements View.OnClickListener, PromiseThen<Boolean>
  {
  TextView         tvInfo;
  Button           btEnter;
  FragmentTeclado  fTeclado;
  AutenticacaoServices autenticacao;

  @Override
  protected void onCreate( Bundle savedInstanceState )
    {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_login );
    WebDispositivo.tipoPdv = TipoPDV.SAIDA;
    fTeclado = ( FragmentTeclado ) getFragmentManager().findFragmentById( R.id.ftc );
    fTeclado.Configure( true, true, 10 );
    btEnter = findViewById( R.id.btEnter );
    btEnter.setOnClickListener( this );
    tvInfo = findViewById( R.id.tvInfo );
    tvInfo.setVisibility( View.VISIBLE );
    autenticacao = new AutenticacaoServices( this, tvInfo, this );
    autenticacao.Init();
    }

  @Override
  public void Then( Boolean value )
    {
    // A false value shows the service's text. Result strings are read only when value is true, and
    // an unmatched one changes nothing.
    if( !value )
      tvInfo.setText( autenticacao.result );
    else if( autenticacao.result.equals( "EXIT" ) )
      finish();
    else if( autenticacao.result.equals( "CONFIG" ) )
      autenticacao.Config();
    else if( autenticacao.result.equals( "OK" ) )
      Util.StartActivityAnim( this, ComandaActivity.class );
    else if( autenticacao.result.indexOf( "download:" ) == 0 )
      {
      String updateURL = autenticacao.result.substring( "download:".length() );
      tvInfo.setText( Html.fromHtml( "<b>Versão Desatualizada</b><br/><a href=\'http://" + WebTerminal.server + "/" + updateURL + "\'>Clique aqui para atualizar</a>" ) );
      tvInfo.setMovementMethod( LinkMovementMethod.getInstance() );
      // INVISIBLE keeps the button's space in the layout while no further password can be sent.
      btEnter.setVisibility( View.INVISIBLE );
      }
    }

  @Override
  public void onBackPressed()
    {
    // Back never leaves this screen; the toast points the user to the password.
    Toast.makeText( this, "Digite a senha para sair", Toast.LENGTH_LONG ).show();
    }

  @Override
  public void onClick( View v )
    {
    Util.Vibrate( this, 100 );
    autenticacao.ValidaUsuario( fTeclado.getValor() );
    // Cleared right after each attempt so the typed password does not stay on the keypad.
    fTeclado.clear();
    }
  }
