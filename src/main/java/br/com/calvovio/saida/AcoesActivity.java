/*
 * Looks up a comanda by WebPedido.idComanda and shows its state with a colour and a message.
 * onCreate hides every button and starts ConsultaComanda through a ComandaFecharServices whose
 * Promise reports back to Then or Catch on this activity. Then turns the SaldoComanda into text
 * and offers Sim/Não only when an open comanda has nothing pending. Sim calls FecharComanda on the
 * same service, while OK and Não close the screen.
 */
package br.com.calvovio.saida;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.calvovio.pdv7.Services.ComandaFecharServices;
import br.com.calvovio.pdv7.Utils.Colors;
import br.com.calvovio.pdv7.WS2.Model.SaldoComanda;
import br.com.calvovio.pdv7.WS2.Promise;
import br.com.calvovio.pdv7.WS2.PromiseCatch;
import br.com.calvovio.pdv7.WS2.PromiseThen;
import br.com.calvovio.pdv7.WebPedido;

import org.apache.commons.lang3.StringUtils;

public class AcoesActivity extends Activity implements View.OnClickListener, PromiseThen<SaldoComanda>, PromiseCatch
  {
  LinearLayout lvTela;
  TextView     tvTitulo;
  Button       btOK;
  Button       btSIM;
  Button       btNAO;
  ComandaFecharServices comanda;

  @Override
  protected void onCreate( Bundle savedInstanceState )
    {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_acoes );
    lvTela = findViewById( R.id.llAcoes );
    lvTela.setBackgroundColor( Colors.LightGray );
    tvTitulo = findViewById( R.id.tvTitulo );
    // Ids above 1000000 are treated as TAG readings rather than typed comanda numbers.
    if(WebPedido.idComanda>1000000)tvTitulo.setText( "Buscando TAG..." );
    else tvTitulo.setText( "Buscando comanda..." );
    btOK = findViewById( R.id.btOK );
    btOK.setVisibility( View.GONE );
    btOK.setOnClickListener( this );
    btSIM = findViewById( R.id.btSIM );
    btSIM.setOnClickListener( this );
    btSIM.setVisibility( View.GONE );
    btNAO = findViewById( R.id.btNAO );
    btNAO.setOnClickListener( this );
    btNAO.setVisibility( View.GONE );
    comanda = new ComandaFecharServices( this, WebPedido.idComanda, new Promise<>( this, this, false ) );
    comanda.ConsultaComanda();
    }

  /**
   * b true shows Sim and Não and hides OK; false shows only OK, so exactly one way forward is on
   * screen.
   */
  private void SimNaoCor( Boolean b, int cor )
    {
    lvTela.setBackgroundColor( cor );
    btSIM.setVisibility( b ? View.VISIBLE : View.GONE );
    btNAO.setVisibility( b ? View.VISIBLE : View.GONE );
    btOK.setVisibility( !b ? View.VISIBLE : View.GONE );
    }

  @Override
  public void Catch( String result )
    {
    tvTitulo.setText( result );
    SimNaoCor( false, Colors.LightPink );
    }

  @Override
  public void Then( SaldoComanda saldo )
    {
    String mensagem;
    int cor = Colors.LightGray;
    // E.g. ValorTotal 50.0 and ValorPago 20.0 give 30.0, shown as "R$ 30,00" under a Brazilian
    // default locale.
    double pendente = saldo.ValorTotal - saldo.ValorPago;
    // Leituras de TAG chegam com id alto; troca pelo número real da comanda
    if ( WebPedido.idComanda > 1000000 && saldo.Numero != null ) WebPedido.idComanda = saldo.Numero;
    mensagem = "Comanda " + WebPedido.idComanda;
    if ( !StringUtils.isBlank( saldo.ClienteNome ) ) mensagem += "\n" + saldo.ClienteNome;
    // Only status 20 or 50 with exactly zero pending asks to close. Any other case falls through
    // to the status texts with OK only.
    if ( pendente == 0 && ( saldo.status == 20 || saldo.status == 50 ) )
      {
      mensagem += "\nSem consumo\nDeseja encerrar a comanda?";
      cor = Colors.Yellow;
      SimNaoCor( true, cor );
      }
    else
      {
      if ( saldo.status == 10 )
        {
        mensagem += "\nLiberada";
        cor = Colors.LightGreen;
        }
      else if ( saldo.status == 20 )
        {
        mensagem += "\nEm uso\nValor pendente de " + String.format( "R$ %.2f", pendente );
        cor = Colors.LightPink;
        }
      else if ( saldo.status == 30 )
        {
        mensagem += "\nCancelada";
        cor = Colors.Yellow;
        }
      else if ( saldo.status == 40 ) mensagem += "\nPerdida";
      else if ( saldo.status == 50 )
        {
        mensagem += "\nConta solicitada.\nValor pendente de " + String.format( "R$ %.2f", pendente );
        cor = Colors.LightPink;
        }
      else
        {
        mensagem += "\nSituação desconhecida";
        cor = Colors.LightPink;
        }
      SimNaoCor( false, cor );
      }
    tvTitulo.setText( mensagem );
    }

  @Override
  public void onClick( View v )
    {
    if( v.getId() == btOK.getId() || v.getId() == btNAO.getId() )
      {
      finish();
      }
    else if( v.getId() == btSIM.getId() )
      {
      // Sim and Não are hidden first so the close request cannot be sent again from this screen;
      // OK stays hidden as well.
      lvTela.setBackgroundColor( Colors.LightGray );
      tvTitulo.setText( "Fechando Comanda..." );
      btSIM.setVisibility( View.GONE );
      btNAO.setVisibility( View.GONE );
      comanda.FecharComanda();
      }
    }

  }
