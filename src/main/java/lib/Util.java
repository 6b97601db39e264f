/*
 * Static helpers for an Android app: screen, keyboard and spinner helpers, lenient conversion of
 * objects to numbers and dates that falls back to zero or a default instead of throwing, pt-BR
 * number formatting, check-digit validation of Brazilian CPF and CNPJ numbers, and text file
 * helpers. The external-storage file methods resolve names under the external storage directory
 * plus the mutable static Path, so changing Path moves where they read, write and delete. No
 * instance state is kept and no call order is needed.
 */
package lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class Util {
    /**
     * Log tag for every Log call in this class.
     */
    public static String APP = "PDVSeven"; // Para usar depois em Log
    /**
     * Joined by plain string concatenation to the external storage path in most file helpers, so
     * it needs its leading slash.
     */
    public static String Path = "/temp";
    public static String dateformatBR = "dd/MM/yyyy HH:mm:ss";
    public static String dateformatSOAP = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static String dateformatUTC = "yyyy-MM-dd HH:mm:ss";
    public static String dateformatUTCMS = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Parallel to EstadosNomes: both hold 27 entries, and index i in one names the same state as
     * index i in the other (for example, index 11 is MS and Mato Grosso do Sul).
     */
    public static String[] EstadosSiglas = new String[]{"AC", "AL", "AM", "AP", "BA", "CE", "DF", "ES", "GO", "MA",
            "MG", "MS", "MT", "PA", "PB", "PE", "PI", "PR", "RJ", "RN", "RO", "RR", "RS", "SC", "SE", "SP", "TO"};
    public static String[] EstadosNomes = new String[]{"Acre", "Alagoas", "Amazonas", "Amapá", "Bahia", "Ceará",
            "Distrito Federal", "Espírito Santo", "Goias", "Maranhão", "Minas Gerais", "Mato Grosso do Sul",
            "Mato Grosso", "Para", "Paraíba", "Pernambuco", "Piauí", "Paraná", "Rio de Janeiro", "Rio Grande do Norte",
            "Rondonia", "Roraima", "Rio Grande do Sul", "Santa Catarina", "Sergipe", "São Paulo", "Tocantins",};

    //Set full screen like a GAME
    @SuppressLint("NewApi")
    public static void setFullScreen(Activity activity, int SDK_INT_systemUiVisibility) {
        // The flag hides the status bar, and the caller's value is set as the decor view's system
        // UI visibility, replacing whatever flags were set there before.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(SDK_INT_systemUiVisibility);
    }

    public static boolean isTablet(WindowManager wm) {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Pixels divided by density give dp, so a 2048-pixel side at density 2.0 is 1024 dp, which
        // passes the 1023 threshold and counts as a tablet.
        float width = dm.widthPixels / dm.density;
        float height = dm.heightPixels / dm.density;

        boolean isTablet = (width > 1023 || height > 1023);

        Log.d(APP, "Width: " + width + " Height: " + height + " isTablet: " + isTablet);
        return isTablet;
    }

    @SuppressWarnings("deprecation")
    public static String getScreenSize(Activity activity) {
        String ret = "";
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int iDPIX = (int) metrics.xdpi;
        int iDPIy = (int) metrics.ydpi;
        int iSCRW = metrics.widthPixels;
        int iSCRH = metrics.heightPixels;

        ret += iSCRW + "px / " + iSCRH + "px\n";
        // This dp figure uses the measured physical dpi rather than density, for example 1080 px
        // at 480 xdpi gives 1080 * 160 / 480 = 360 dp.
        ret += (int) (iSCRW * (160.0 / iDPIX)) + "dp / " + (int) (iSCRH * (160.0 / iDPIy)) + "dp";
        return ret;
    }

    public static void HideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any attached view works here, because only its window token and context are used.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    // requires the view to have focus
    public static void ShowKeyboard(View v) {
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    //Enter hide keyboard
    public static TextView.OnEditorActionListener endEditorHideKeyboard() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                HideKeyboard(v);
                // Returning false leaves the action unconsumed, so the default handling of the
                // editor action still runs after the keyboard is hidden.
                return false;
            }
        };
    }

    //StringArrayInt
    public static List<Integer> StringArrayInt(String StringArray) {
        List<Integer> ret = new ArrayList<Integer>();
        if (StringArray == null || StringArray.length() == 0) return ret;

        // Each piece goes through getInt, so a blank or non-numeric piece, such as the middle one
        // in "1,,3", becomes 0, and spaces are not trimmed (" 2" also becomes 0).
        String[] aux1 = StringArray.split(",");
        for (String auxn : aux1) ret.add(Util.getInt(auxn));

        return ret;
    }

    public static Integer getInt(Object obj) {
        if (obj == null) return 0;
        try {
            String ret = obj.toString();
            if (ret.length() == 0) return 0;
            // Any parse failure, overflow included, lands in the catch and yields 0, so a real 0
            // and bad input cannot be told apart.
            return Integer.parseInt(ret);
        } catch (Exception e) {
            return 0;
        }
    }

    public static Long getLong(Object obj) {
        if (obj == null) return 0L;
        try {
            String ret = obj.toString();
            if (ret.length() == 0) return 0L;
            return Long.parseLong(ret);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static double GetDouble(Object obj) {
        if (obj == null) return 0f;
        try {
            String val = obj.toString();
            if (val.length() == 0) return 0f;
            // A decimal comma is turned into a dot first, so "12,5" and "12.5" both give 12.5.
            return Double.parseDouble(val.replace(',', '.'));
        } catch (Exception e) {
            return 0f;
        }
    }

    //Return Date Or Default.
    @SuppressLint("SimpleDateFormat")
    public static Date getDate(Object DateObj, Date DefaultDate) {
        Date ret = DefaultDate;
        if (DateObj == null) return ret;
        // A Date is returned as it is, without a copy, and DefaultDate is used only for null,
        // empty or unparsable input.
        if (DateObj instanceof Date) return (Date) DateObj;
        String val = DateObj.toString();
        if (val.length() == 0) return ret;


        // Patterns are tried in order and the first successful parse wins. All use the default
        // time zone. When none matches, DefaultDate is returned. The pattern with milliseconds goes
        // first, as a parse ignores text after its pattern and would drop them.
        try {
            ret = new SimpleDateFormat(dateformatUTCMS).parse(val);
            return ret;
        } catch (Exception e1) {
        }

        try {
            ret = new SimpleDateFormat(dateformatUTC).parse(val);
            return ret;
        } catch (Exception e1) {
        }

        try {
            ret = new SimpleDateFormat(dateformatBR).parse(val);
            return ret;
        } catch (Exception e1) {
        }

        try {
            ret = new SimpleDateFormat(dateformatSOAP).parse(val);
            return ret;
        } catch (Exception e1) {
        }

        return DefaultDate;
    }

    public static String doubleAsString(double dDouble) {
        // The pt-BR locale uses a dot to group thousands and a comma for decimals, so 1234.5
        // becomes "1.234,50".
        DecimalFormat fnum = (DecimalFormat) NumberFormat.getNumberInstance(new Locale("pt", "BR"));  //Formatação Moeda
        fnum.setMaximumFractionDigits(2);  //2 Casas após a virgula
        fnum.setMinimumFractionDigits(2); //2 Casas Obrigátorias após a virgula e zero se necessário
        return fnum.format(dDouble);
    }

    //Converte para data usando o formato especificado
    @SuppressLint("SimpleDateFormat")
    public static Date GetDateTime(Object date, Date DefaultDate, String VD) {
        try {
            Date ret = DefaultDate;
            if (date == null) return ret;
            if (date instanceof Date) return (Date) date;
            String date2 = date.toString();
            if (date2.length() == 0) return ret;

            // If both parse attempts below fail, this current time is what gets returned, not
            // DefaultDate.
            ret = new Date();

            try {
                // Only a ParseException falls through to the retry, while an invalid or null
                // pattern throws something else that reaches the outer catch and returns
                // DefaultDate.
                ret = new SimpleDateFormat(VD).parse(date2);
            } catch (ParseException e) {
                Log.e(APP, "Erro no parse U1", e);
                try {
                    // The retry drops ".SSS" from the pattern, so text without milliseconds can
                    // still match a pattern such as dateformatSOAP.
                    ret = new SimpleDateFormat(VD.replace(".SSS", "")).parse(date2);
                } catch (Exception e2) {
                    Log.e(APP, "Erro no parse U2", e2);
                }
            }

            return ret;
        } catch (Exception e) {
            return DefaultDate;
        }
    }

    //Retorna data como String no formato especificado
    @SuppressLint("SimpleDateFormat")
    public static String GetDateString(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    //Array to Spinner
    public static void SpinnerBind(Spinner spnTemp, String[] temparray, String Selected) {
        if (Selected == null) Selected = "";
        List<String> dados = new ArrayList<String>();
        int selectedItem = -1;
        for (int i = 0; i < temparray.length; i++) {
            dados.add(temparray[i]);
            // When the same text appears more than once, the last matching index wins, and with no
            // match no selection is made.
            if (temparray[i].equals(Selected)) selectedItem = i;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spnTemp.getContext(),
                android.R.layout.simple_spinner_item, dados);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnTemp.setAdapter(adapter);

        if (selectedItem != -1) spnTemp.setSelection(selectedItem);
    }

    //Valida CNPJ
    public static Boolean ValidaCNPJ(String val) {
        if (val == null) return false;

        // Dots, slashes and dashes are removed so that a formatted number reduces to its 14
        // digits, and any other character leaves the length check or the digit arithmetic to
        // reject it.
        val = val.trim().replace(".", "").replace("/", "").replace("-", "");
        if (val.length() != 14) return false;

        try {
            Boolean errado = true;
            // Weights for the first check digit over the first 12 digits, where each character
            // minus 48 is its digit value.
            String base = "543298765432";
            String CNPJCar = null;
            int total = 0;
            int i;
            char c1, c2;

            for (i = 0; i < base.length(); i++) {
                c1 = val.charAt(i);
                c2 = base.charAt(i);
                total += ((int) c1 - 48) * ((int) c2 - 48);
            }

            // A remainder of 0 or 1 gives 11 or 10, which is replaced by 0, so a check digit is
            // always one digit: for example, a sum of 290 gives 290 % 11 = 4 and 11 - 4 = 7.
            total = 11 - (total % 11);
            if (total > 9) total = 0;

            c1 = (char) (total + 48);
            CNPJCar = val.substring(0, 12);
            CNPJCar += c1;
            if (CNPJCar.charAt(12) != val.charAt(12))
                errado = false;
            // The second check digit covers 13 digits, including the first check digit, with the
            // weights shifted by a leading 6.
            base = "6" + base;
            total = 0;
            for (i = 0; i < base.length(); i++) {
                c1 = val.charAt(i);
                c2 = base.charAt(i);
                total += ((int) c1 - 48) * ((int) c2 - 48);
            }
            total = 11 - (total % 11);
            if (total > 9) total = 0;

            c1 = (char) (total + 48);
            CNPJCar = val.substring(0, 13);
            CNPJCar += c1;
            if (CNPJCar.charAt(13) != val.charAt(13))
                errado = false;

            // Both checks must match for true, because either mismatch sets the flag to false.
            return errado;
        } catch (Exception e) {
            return false;
        }
    }

    //Valida CPF
    public static boolean ValidaCPF(String val) {
        if (val == null) return false;
        // Unlike ValidaCNPJ, the input is not trimmed, so surrounding spaces make the length check
        // fail.
        val = val.replace(".", "").replace("/", "").replace("-", "");
        boolean errado;

        // Strings of 11 identical digits are rejected up front, because their check digits would
        // otherwise come out as matching.
        errado = val.length() == 11
                && !val.equals("00000000000")
                && !val.equals("11111111111")
                && !val.equals("22222222222")
                && !val.equals("33333333333")
                && !val.equals("44444444444")
                && !val.equals("55555555555")
                && !val.equals("66666666666")
                && !val.equals("77777777777")
                && !val.equals("88888888888")
                && !val.equals("99999999999");

        if (!errado) return false;

        try {
            String base = "01234567890";
            int total = 0;
            char c1;

            for (int i = 0; i < base.length() - 2; i++) {
                c1 = val.charAt(i);
                // Weights run from 10 down to 2 over the first 9 digits, for example a sum of 295
                // gives 295 % 11 = 9 and 11 - 9 = 2 as the expected tenth digit.
                total += ((int) c1 - 48) * (11 - i - 1);
            }
            total = 11 - (total % 11);
            if (total > 9) total = 0;

            c1 = (char) (total + 48);
            if (c1 != val.charAt(9)) return false;

            total = 0;

            for (int i = 0; i < base.length() - 1; i++) {
                c1 = val.charAt(i);
                // The second check uses weights 11 down to 2 over the first 10 digits, including
                // the first check digit.
                total += ((int) c1 - 48) * (11 - i);
            }
            total = 11 - (total % 11);
            if (total > 9) total = 0;

            c1 = (char) (total + 48);

            return c1 == val.charAt(10);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getRandomText(int Max) {
        String ret = "";
        String WORDS = "Lorem ipsum dolor sit amet illud scripta delicata cum ea Pro in amet diam graecis vel idque everti posidonium";
        String[] words = WORDS.split(" ");

        Random r = new Random();

        String word;
        while (true) {
            word = words[r.nextInt(words.length)];
            // Each round stops with chance 2 in 50, or when the word would push the length past
            // Max - 2, which leaves room for a two-character separator, so the result never
            // exceeds Max.
            if (r.nextInt(50) <= 1 || word.length() + ret.length() > Max - 2) break;
            // Every word, the first included, is preceded by a separator, so a non-empty result
            // starts with " " or ", ".
            ret += r.nextInt(10) == 0 ? ", " : " ";
            ret += word;
        }
        return ret;
    }

    /**
     * Read text
     *
     * @param context
     * @param resId   R.raw.nome
     * @return String
     */
    public static String ReadTextFile(Context context, int resId) {
        InputStreamReader inputreader = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            inputreader = new InputStreamReader(inputStream, "UTF8");

            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            StringBuilder text = new StringBuilder();
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                // A newline follows every line, including the last, even if the resource does not
                // end with one.
                text.append('\n');
            }

            return text.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null for a missing resource or a read failure, and the stack trace is
            // printed.
            return null;
        } finally {
            try {
                // Closing the reader also closes the raw resource stream under it.
                if (inputreader != null) inputreader.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getDefaultPath() {
        // This returns the same directory that GetDateFile, LoadText, WriteText and Exist build
        // inline.
        return Environment.getExternalStorageDirectory().getPath() + Path;
    }

    public static Date GetDateFile(String FileName) {
        String DefaultPath = Environment.getExternalStorageDirectory().getPath() + Path;
        File raiz = new File(DefaultPath, FileName);
        // null means the file does not exist, and otherwise its last-modified time is returned.
        if (raiz.exists()) return new Date(raiz.lastModified());
        return null;
    }

    //Load text file
    public static String LoadText(String FileName) throws IOException {
        try {
            String DefaultPath = Environment.getExternalStorageDirectory().getPath() + Path;
            File raiz = new File(DefaultPath, FileName);
            // A missing file gives null, while an empty existing file gives "".
            if (!raiz.exists()) return null;
            String ret = "";
            FileInputStream fis = new FileInputStream(raiz);

            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader buff = new BufferedReader(isr);
            String linha = "";
            try {
                while (true) {
                    linha = buff.readLine();
                    if (linha == null) break;
                    // Lines are joined with no separator, so line breaks are lost, and an error in
                    // the middle of reading returns only the text read so far.
                    ret = ret + linha;
                }
            } catch (Exception e) {
                Log.e(APP, "LoadText('" + FileName + "') ERRO", e);
            }
            // Closing the BufferedReader also closes the FileInputStream under it.
            buff.close();
            return ret;
        } catch (Exception e) {
            Log.e(APP, "LoadText('" + FileName + "') ERRO", e);
            return null;
        }
    }

    //Write text file
    public static String WriteText(String FileName, String Conteudo, Date DateLatModified) throws IOException {
        String DefaultPath = Environment.getExternalStorageDirectory().getPath() + Path;
        File raiz = new File(DefaultPath, FileName);
        // mkdir creates only the last missing directory level, so a name with nested folders needs
        // its parents to already exist, or the stream constructor throws.
        raiz.getParentFile().mkdir();
        Log.i(APP, "WriteText() " + raiz.getAbsolutePath());
        FileOutputStream fos = new FileOutputStream(raiz);
        try {
            // This overwrites any existing file, and getBytes uses the platform default charset.
            fos.write(Conteudo.getBytes());
        } finally {
            fos.close();
        }
        // Set after writing, otherwise the write resets the modification date
        if (DateLatModified != null) raiz.setLastModified(DateLatModified.getTime());
        return raiz.getAbsolutePath();
    }

    //Write text file (Return true if OK)
    public static Boolean TryWriteText(String FileName, String Conteudo, Date DateLatModified) {
        try {
            Util.WriteText(FileName, Conteudo, DateLatModified);
            return true;
        } catch (Exception e) {
            Log.e(APP, "TryWriteText(" + FileName + ") ERRO!", e);
            return false;
        }
    }

    public static Boolean Exist(String FileName, String Diretorio) {
        // The leading slash does not escape Path, because File(parent, child) resolves the child
        // under the parent.
        FileName = "/" + Diretorio + "/" + FileName;
        return Util.Exist(FileName);
    }

    public static Boolean Exist(String FileName) {
        try {
            String DefaultPath = Environment.getExternalStorageDirectory().getPath() + Path;
            File raiz = new File(DefaultPath, FileName);
            return raiz.exists();
        } catch (Exception e) {
            return false;
        }
    }

    //Delete directory (and its files)
    public static boolean deleteDirectory(String Directory, boolean recursive) {
        boolean ret = false;
        File file;
        if (Directory == null) {
            // A null argument targets the base directory itself, meaning external storage plus
            // Path.
            file = new File(Environment.getExternalStorageDirectory().getPath(), Path);
        } else {
            file = new File(Directory);
            // A path that does not exist as given is tried again relative to the base directory.
            if (!file.exists()) file = new File(Environment.getExternalStorageDirectory().getPath() + Path, Directory);
        }
        if (!file.exists()) return false;

        if (file.isDirectory()) {
            String[] files = file.list();
            // An unreadable directory gives ret == false, so it is left in place and false is
            // returned. The loop stops at the first child that fails to delete.
            ret = files != null;
            for (int i = 0; ret && i < files.length; i++) {
                File child = new File(file, files[i]);
                if (child.isDirectory()) {
                    // When not recursive, subdirectories are left in place, so the final delete of
                    // a non-empty directory fails and returns false.
                    if (recursive) ret = deleteDirectory(child.getAbsolutePath(), recursive);
                } else {
                    ret = child.delete();
                }
            }
            if (!ret) return false;
        }
        // This also deletes a plain file when the resolved path is not a directory.
        return file.delete();
    }

    //Sleep
    public static void Sleep(int milissecond) {
        try {
            // An interruption ends the sleep early and is discarded, so the caller cannot see it.
            Thread.sleep(milissecond);
        } catch (InterruptedException e) {
        }
    }

    //Vibrate, needs permission Manifest.permission.VIBRATE
    public static void Vibrate(Activity activity, int time) {
        try {
            Vibrator vibrate = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Failures, such as a missing VIBRATE permission, are only logged.
            vibrate.vibrate(time);
        } catch (Exception e) {
            Log.e(APP, "Vibrate", e);
        }
    }

    @SuppressLint("NewApi")
    public static void StartActivityAnim(Context context, Class<?> cls) {
        // The fade animation is applied only on Jelly Bean and later, while older versions start
        // the activity with the default transition.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            context.startActivity(new Intent(context, cls));
        } else {
            ActivityOptions animOp = ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out);
            context.startActivity(new Intent(context, cls), animOp.toBundle());
        }
    }

    public static String GetVersion(Context context) {
        String ret;
        try {
            ret = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Failure returns text instead of throwing, so the result is always non-null, but it
            // is not always a version.
            ret = "Erro: " + e.getMessage();
        }
        return ret;
    }
}
