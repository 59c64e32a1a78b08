/*
 * Read-only screen showing the installed package's version code and name and a fixed HTML summary
 * of the app's features; the action-bar home button closes it.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Activity created to display application information to user.
 */
public class AppInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RESULT_OK is set first, so the caller gets it whether the user leaves by back or by
		// home.
		this.setResult(Activity.RESULT_OK);
		setContentView(R.layout.activity_app_info);

		setTitle(R.string.title_activity_app_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		TextView versionText = (TextView) findViewById(R.id.google_version);
		// Both texts are set inside one try with an empty catch. If getPackageInfo throws for the
		// app's own package name, the version line and the feature list both stay as the layout
		// defines them.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionText.setText("Version: " + info.versionCode + "  Name: "
					+ info.versionName);

			// Html.fromHtml turns these paragraphs, bold headings and line breaks into styled text
			// for the TextView.
			String infs = "<body>"
					+ "<p><b>1-  Meus Dados:</b><br>"
					+ "&nbsp&nbsp&nbsp- Associar licenças de pânico<br>"
					+ "&nbsp&nbsp&nbsp- Cadastrar o seu próprio botão de pânico(sKey)<br>"
					+ "&nbsp&nbsp&nbsp- Escolher tipo de alarme de desconexão de sKey</p>"
					+ "<p><b>2- Ações de pânico:</b><br>"
					+ "&nbsp&nbsp&nbsp- Cadastrar envio de SMS e/ou email para pânico<br>"
					+ "&nbsp&nbsp&nbsp- Cadastrar permissão de pânico remoto<br>"
					+ "&nbsp&nbsp&nbsp- Acionar remotamente o panico de outro usuário</p>"
					+ "<p><b>3- Gerenciar portões:</b><br>"
					+ "&nbsp&nbsp&nbsp- Alterar nome e descrição de portão<br>"
					+ "&nbsp&nbsp&nbsp- Gerar código de acesso para outro usuario<br>"
					+ "&nbsp&nbsp&nbsp- Solicitar acesso a portão de outro usuario<br>"
					+ "&nbsp&nbsp&nbsp- Permitir acesso solicitado<br>"
					+ "&nbsp&nbsp&nbsp- Associar perfis de acesso a celulares e sKeys<br>"
					+ "&nbsp&nbsp&nbsp- Cadastrar feriados especificos de um portão</p>"
					+ "<p><b>4- Cadastro de horarios:</b><br>"
					+ "&nbsp&nbsp&nbsp Usados para compor os perfis de acesso<br>"
					+ "&nbsp&nbsp&nbsp Contem horario inicial/final e dias de semana/feriado</p>"
					+ "<p><b>5- Cadastro de perfis de acesso:</b><br>"
					+ "&nbsp&nbsp&nbsp Pode conter até oito horários<br>"
					+ "&nbsp&nbsp&nbsp Alem de data de validade e tipo de portão</p>"
					+ "<p><b>6- Cadastro  de feriados:</b><br>"
					+ "&nbsp&nbsp&nbsp São os feriados comuns a todos os portões</p>"
					+ "<p><b>7- Configurações gerais:</b><br>"
					+ "&nbsp&nbsp&nbsp- Horario de verão(para o controlador de portão)<br>"
					+ "&nbsp&nbsp&nbsp- Definir proteção de tela da app<br>"
					+ "&nbsp&nbsp&nbsp- Definir se sincronismo periodico apenas via  WiFi</p>"
					+ "</body>";
			
			((TextView)findViewById(R.id.infos)).setText(Html.fromHtml(infs));
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity rather than navigating to a parent, so the user returns to
		// whatever opened this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
