/*
 * Shows an installer screen where the user picks a default currency from a fixed table that maps
 * codes to names, and stores the chosen code in a project property. The caller must call
 * setProperty before init, because init rejects a missing property name. createContent builds the
 * label and the read-only combo. show then preselects the combo from the property's current value,
 * or from a default, and complete writes the selection back. The combo's modify listener is the
 * only code that fills the selected code and name fields, so complete and both getters report
 * whatever that listener last parsed from the combo text.
 */
package belvidor.realtime.sdk.installfw.actiondefs.screens;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import belvidor.realtime.sdk.installfw.core.AttributeNotSetException;
import belvidor.realtime.sdk.installfw.core.InstallException;

public class CurrencyScreen extends AScreen
{
  /**
   * Maps three-digit code strings to display names. A LinkedHashMap keeps insertion order, so the
   * combo lists items in the order of the put calls below. String keys keep leading zeros such as
   * "012", which the combo text and the stored property both depend on.
   */
  private static final Map<String, String> CURRENCIES;
  static {
    CURRENCIES = new LinkedHashMap<String, String>();
    CURRENCIES.put("971", "Afghani");
    CURRENCIES.put("012", "Algerian Dinar");
    CURRENCIES.put("032", "Argentine Peso");
    CURRENCIES.put("051", "Armenian Dram");
    CURRENCIES.put("533", "Aruban Guilder");
    CURRENCIES.put("036", "Australian Dollar");
    CURRENCIES.put("040", "Austrian Shilling");
    CURRENCIES.put("031", "Azerbaijan Manat");
    CURRENCIES.put("945", "Azerbaijanian Manat");
    CURRENCIES.put("044", "Bahamian Dollar");
    CURRENCIES.put("048", "Bahraini Dinar");
    CURRENCIES.put("764", "Baht");
    CURRENCIES.put("590", "Balboa");
    CURRENCIES.put("052", "Barbados Dollar");
    CURRENCIES.put("974", "Belarussian Ruble");
    CURRENCIES.put("056", "Belgian Franc");
    CURRENCIES.put("084", "Belize Dollar");
    CURRENCIES.put("060", "Bermudian Dollar");
    CURRENCIES.put("862", "Bolivar");
    CURRENCIES.put("068", "Boliviano (Bolivan)");
    CURRENCIES.put("986", "Brazilian Real");
    CURRENCIES.put("096", "Brunei Dollar");
    CURRENCIES.put("975", "Bulgarian Lev");
    CURRENCIES.put("108", "Burundi Franc");
    CURRENCIES.put("124", "Canadian Dollar");
    CURRENCIES.put("132", "Cape Verde Escudo");
    CURRENCIES.put("136", "Cayman Is. Dollar");
    CURRENCIES.put("288", "Cedi");
    CURRENCIES.put("952", "CFA Franc BCEAO");
    CURRENCIES.put("950", "CFA Franc BEAC");
    CURRENCIES.put("953", "CFP Franc");
    CURRENCIES.put("152", "Chilean Peso");
    CURRENCIES.put("170", "Colombian Peso");
    CURRENCIES.put("174", "Comoro Franc");
    CURRENCIES.put("977", "Convertible Mark");
    CURRENCIES.put("558", "Cordoba Oro");
    CURRENCIES.put("188", "Costa Rican Colon");
    CURRENCIES.put("192", "Cuban Peso");
    CURRENCIES.put("196", "Cyprus Pound");
    CURRENCIES.put("203", "Czech Koruna");
    CURRENCIES.put("270", "Dalasi");
    CURRENCIES.put("208", "Danish Krone");
    CURRENCIES.put("807", "Denar");
    CURRENCIES.put("280", "Deutsche Mark");
    CURRENCIES.put("262", "Djibouti Franc");
    CURRENCIES.put("678", "Dobra");
    CURRENCIES.put("214", "Dominican Peso");
    CURRENCIES.put("704", "Dong");
    CURRENCIES.put("300", "Drachma");
    CURRENCIES.put("951", "E. Carribean Dollar");
    CURRENCIES.put("818", "Egyptian Pound");
    CURRENCIES.put("226", "Ekwele");
    CURRENCIES.put("222", "El Salvador Colon");
    CURRENCIES.put("230", "Ethiopian Birr");
    CURRENCIES.put("978", "Euro");
    CURRENCIES.put("954", "Europe Currency Unit");
    CURRENCIES.put("238", "Falkland Is. Pound");
    CURRENCIES.put("242", "Fiji Dollar");
    CURRENCIES.put("348", "Forint");
    CURRENCIES.put("976", "Franc Congolais");
    CURRENCIES.put("250", "French Franc");
    CURRENCIES.put("268", "Georgian Coupon");
    CURRENCIES.put("292", "Gibraltar Pound");
    CURRENCIES.put("332", "Gourde");
    CURRENCIES.put("600", "Guarani");
    CURRENCIES.put("324", "Guinea Franc");
    CURRENCIES.put("624", "Guinea-Bissau Peso");
    CURRENCIES.put("328", "Guyana Dollar");
    CURRENCIES.put("344", "Hong Kong Dollar");
    CURRENCIES.put("352", "Iceland Krona");
    CURRENCIES.put("356", "Indian Rupee");
    CURRENCIES.put("365", "Iranian Airline Rate");
    CURRENCIES.put("364", "Iranian Rial");
    CURRENCIES.put("368", "Iraqi Dinar");
    CURRENCIES.put("372", "Irish Pound");
    CURRENCIES.put("380", "Italian Lira");
    CURRENCIES.put("388", "Jamaican Dollar");
    CURRENCIES.put("400", "Jordanian Dinar");
    CURRENCIES.put("404", "Kenyan Shilling");
    CURRENCIES.put("598", "Kina");
    CURRENCIES.put("418", "Kip");
    CURRENCIES.put("200", "Koruna");
    CURRENCIES.put("233", "Kroon (Estonian)");
    CURRENCIES.put("191", "Kuna");
    CURRENCIES.put("414", "Kuwaiti Dinar");
    CURRENCIES.put("454", "Kwacha (Malawi)");
    CURRENCIES.put("104", "Kyat");
    CURRENCIES.put("417", "Kyrgyzstan Som");
    CURRENCIES.put("981", "Lari");
    CURRENCIES.put("428", "Latvian Lats");
    CURRENCIES.put("422", "Lebanese Pound");
    CURRENCIES.put("008", "Lek");
    CURRENCIES.put("340", "Lempira");
    CURRENCIES.put("694", "Leone");
    CURRENCIES.put("426", "Lesotho Loti");
    CURRENCIES.put("100", "Lev");
    CURRENCIES.put("430", "Liberian Dollar");
    CURRENCIES.put("434", "Libyan Dinar");
    CURRENCIES.put("748", "Lilangeni");
    CURRENCIES.put("440", "Lithuanian Litas");
    CURRENCIES.put("442", "Luxembourgh Franc");
    CURRENCIES.put("969", "Malagasy Ariary");
    CURRENCIES.put("450", "Malagasy Franc");
    CURRENCIES.put("458", "Malaysian Ringgit");
    CURRENCIES.put("470", "Maltese Lira");
    CURRENCIES.put("795", "Manat");
    CURRENCIES.put("246", "Markka");
    CURRENCIES.put("480", "Mauritius Rupee");
    CURRENCIES.put("508", "Metical");
    CURRENCIES.put("484", "Mexican Peso");
    CURRENCIES.put("498", "Moldovan Leu");
    CURRENCIES.put("504", "Moroccan Dirham");
    CURRENCIES.put("566", "Naira");
    CURRENCIES.put("232", "Nakfa");
    CURRENCIES.put("516", "Namibian Dollar");
    CURRENCIES.put("524", "Nepalese Rupee");
    CURRENCIES.put("532", "Neth. Antil. Guilder");
    CURRENCIES.put("528", "Netherlands Guilder");
    CURRENCIES.put("024", "New Kwanza");
    CURRENCIES.put("901", "New Taiwan Dollar");
    CURRENCIES.put("949", "New Turkish Lira");
    CURRENCIES.put("554", "New Zealand Dollar");
    CURRENCIES.put("064", "Ngultrum");
    CURRENCIES.put("408", "North Korean Won");
    CURRENCIES.put("578", "Norwegian Krone");
    CURRENCIES.put("604", "Nuevo Sol");
    CURRENCIES.put("478", "Ouguiya");
    CURRENCIES.put("776", "Paanga");
    CURRENCIES.put("586", "Pakistan Rupee");
    CURRENCIES.put("446", "Pataca");
    CURRENCIES.put("858", "Peso Uruguayo");
    CURRENCIES.put("608", "Philippine Peso");
    CURRENCIES.put("985", "Polish Zloty");
    CURRENCIES.put("620", "Portuguese Escudo");
    CURRENCIES.put("826", "Pound Sterling");
    CURRENCIES.put("072", "Pula");
    CURRENCIES.put("634", "Qatari Rial");
    CURRENCIES.put("320", "Quetzal");
    CURRENCIES.put("710", "Rand");
    CURRENCIES.put("512", "Rial Omani");
    CURRENCIES.put("116", "Riel");
    // This entry and the next share the name "Romanian Leu". Both appear in the combo and differ
    // only by the code in parentheses. The listener parses the code rather than the name, so each
    // item maps back to its own key.
    CURRENCIES.put("642", "Romanian Leu");
    CURRENCIES.put("946", "Romanian Leu");
    CURRENCIES.put("462", "Rufiyaa");
    CURRENCIES.put("360", "Rupiah");
    CURRENCIES.put("643", "Russian Ruble");
    CURRENCIES.put("646", "Rwanda Franc");
    CURRENCIES.put("682", "Saudi Riyal");
    CURRENCIES.put("891", "Serbian Dinar");
    CURRENCIES.put("690", "Seychelles Rupee");
    CURRENCIES.put("376", "Sheqel");
    CURRENCIES.put("702", "Singapore Dollar");
    CURRENCIES.put("703", "Slovak Koruna");
    CURRENCIES.put("705", "Slovenian Tolar");
    CURRENCIES.put("090", "Solomon Is. Dollar");
    CURRENCIES.put("706", "Somali Shilling");
    CURRENCIES.put("972", "Somoni");
    CURRENCIES.put("724", "Spanish Peseta");
    CURRENCIES.put("144", "Sri Lanka Rupee");
    CURRENCIES.put("654", "St. Helena Pound");
    CURRENCIES.put("218", "Sucre");
    CURRENCIES.put("737", "Sudan Airline Rate");
    CURRENCIES.put("736", "Sudanese Dinar");
    CURRENCIES.put("968", "Suriname Dollar");
    CURRENCIES.put("740", "Suriname Guilder");
    CURRENCIES.put("752", "Swedish Krona");
    CURRENCIES.put("756", "Swiss Franc");
    CURRENCIES.put("760", "Syrian Pound");
    CURRENCIES.put("050", "Taka");
    CURRENCIES.put("882", "Tala");
    CURRENCIES.put("834", "Tanzanian Shilling");
    CURRENCIES.put("398", "Tenge");
    CURRENCIES.put("626", "Timor Escudo");
    CURRENCIES.put("780", "Trinidad Dollar");
    CURRENCIES.put("496", "Tugrik");
    CURRENCIES.put("788", "Tunisian Dinar");
    CURRENCIES.put("792", "Turkish Lira");
    CURRENCIES.put("784", "U.A.E. Dirham");
    // The default text in show, "U.S. Dollar (840)", is exactly the item built from this entry, so
    // the default matches a real combo item.
    CURRENCIES.put("840", "U.S. Dollar");
    CURRENCIES.put("800", "Uganda Shilling");
    CURRENCIES.put("980", "Ukrainian Hryvnia");
    CURRENCIES.put("804", "Ukrainian Karbovanet");
    CURRENCIES.put("860", "Uzbekistan Sum");
    CURRENCIES.put("548", "Vatu");
    CURRENCIES.put("410", "Won");
    CURRENCIES.put("886", "Yemeni Rial");
    CURRENCIES.put("720", "Yemini Dinar");
    CURRENCIES.put("392", "Yen");
    CURRENCIES.put("156", "Yuan Renminbi");
    CURRENCIES.put("890", "Yugoslavian Dinar");
    CURRENCIES.put("894", "Zambian Kwacha");
    CURRENCIES.put("716", "Zimbabwe Dollar");
    CURRENCIES.put("616", "Zloty");
  }

  /**
   * Holds the name of the project property that show reads and complete writes. init throws if it
   * is still null, so setProperty has to run first.
   */
  private String property                = null;
  /**
   * Assigned only in the combo's modify listener, together with selected_currency_code. Both stay
   * null until the combo text first changes.
   */
  private String selected_currency_name  = null;
  private String selected_currency_code  = null;
  /**
   * Created in createCurrencyField, so it stays null until createContent has run. show
   * dereferences it without a check, so the content must be built before show is called.
   */
  private Combo  currency_combo          = null;

  public CurrencyScreen()
  {
  }

  /**
   * Writes the code the modify listener last parsed into the configured property. It returns true
   * unconditionally, so this screen never holds the installer back. If no modify event has fired,
   * the value written is null.
   */
  public boolean complete()
  {
    // set the project properties
    //
    getProject().setProperty(property, getSelectedCurrencyCode());
    return true;
  }

  /**
   * Builds the client area as a two-column grid sized in dialog units and adds the currency row to
   * it. The returned composite is what the caller places on the page.
   */
  public Control createContent(Composite parent)
  {
    Composite composite;
    GridLayout grid_layout;
    
    // client-area (excl title and message bar)
    //
    composite = new Composite(parent, SWT.NONE);
    composite.setFont(parent.getFont());
    
    // use GridLayout to layout controls
    //
    initializeDialogUnits(parent);

    // Uses two columns of unequal width: the label sits in the first column and the combo in the
    // second, giving a single row.
    grid_layout = new GridLayout(2, false);
    grid_layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
    grid_layout.verticalSpacing   = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
    grid_layout.marginWidth       = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
    grid_layout.marginHeight      = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
    composite.setLayout(grid_layout);
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // add fields to the composite
    //
    createCurrencyField(composite);

    return composite;
  }

  public void init() throws InstallException
  {
    // Fails early, before the screen is shown, because without a property name both show and
    // complete would read and write a null key.
    if (property == null) throw new AttributeNotSetException(this, "property");

    setTitle(Messages.getString("CurrencyScreen.Title"));
    setMessage(Messages.getString("CurrencyScreen.Message"));
  }

  public void setProperty(String property)
  {
    this.property = property;
  }

  public void show() throws InstallException
  {
    // Reads the previously stored code, if any, so that revisiting the screen keeps the earlier
    // choice.
    String current_currency_code = getProject().getProperty(property);
    String current_currency_name;

    if (current_currency_code != null)
    {
      current_currency_name = CURRENCIES.get(current_currency_code);
      // Rebuilds the same "name (code)" form that createCurrencyField uses for items, so the text
      // lines up with an existing combo entry.
      currency_combo.setText(current_currency_name + " ("+ current_currency_code +")");
    }
    else
    {
      // default U.S. Dollars
      //
      currency_combo.setText("U.S. Dollar (840)");
    }
  }

  protected void createCurrencyField(Composite parent)
  {
    // currency label and combo
    //
    Label currency_label = new Label(parent, SWT.NONE);
    currency_label.setFont(parent.getFont());
    currency_label.setText("Default Currency:");
    
    // The combo is READ_ONLY, so the user can only choose listed items. Every text it can hold
    // therefore ends in the "(code)" suffix that the listener parses.
    currency_combo = new Combo(parent, SWT.READ_ONLY);

    // Walks the keys in insertion order and builds one item per entry, so the list has exactly as
    // many items as the table has entries.
    for (Iterator<String> currency_iter = CURRENCIES.keySet().iterator(); currency_iter.hasNext();)
    {
      String currency_code = currency_iter.next();
      String currency_name = CURRENCIES.get(currency_code);

      currency_combo.add(currency_name + " (" + currency_code + ")");
    }
    // Runs whenever the combo text changes, whether the user picks an item or show sets the text.
    // It keeps the selected code and name in step with what is displayed.
    currency_combo.addModifyListener(new ModifyListener()
    {
      public void modifyText(ModifyEvent event)  
      {
        String currency_desc = currency_combo.getText();
        
        // Takes the text between the last "(" and the last ")". For example, "Boliviano (Bolivan)
        // (068)" yields "068". With indexOf instead of lastIndexOf, names that carry their own
        // parentheses would parse as "Bolivan".
        selected_currency_code = currency_desc.substring(currency_desc.lastIndexOf("(")+1, currency_desc.lastIndexOf(")"));
        // Looks the name up again from the table rather than cutting it out of the text, so the
        // stored name is always the table's spelling for that code.
        selected_currency_name = CURRENCIES.get(selected_currency_code);
      }
    });
    // Fills and grabs the remaining horizontal space in the second column and aligns to the top,
    // without growing vertically.
    currency_combo.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
  }
  
  /**
   * Returns the table name for the code the listener last parsed, or null if the combo text has
   * never changed.
   */
  protected String getSelectedCurrency()
  {
    return selected_currency_name;
  }

  /**
   * Returns the code that complete stores, under the same null rule as getSelectedCurrency.
   */
  protected String getSelectedCurrencyCode()
  {
    return selected_currency_code;
  }
}
