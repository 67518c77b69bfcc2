/*
 * Shows one of several fixed pages in a WebView, chosen by the Type extra of the launching intent.
 * Help, About and TermsOfUse get inline HTML; any other value loads a remote contact-sales page
 * instead. The About page also reads the stored base URL to label the build as Test or Demo, and
 * reads the installed version name. The ParentActivity extra is kept so that pressing back closes
 * this screen and starts the named login screen again.
 */
package com.ixnovik.surgi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

public class WebPageActivity extends Activity {

    /**
     * Name of the screen to return to, taken from the ParentActivity extra in onCreate and matched
     * in onBackPressed; only LoginActivity and LoginPassCodeActivity are acted on.
     */
    private String _parentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_page);

        String html = "";
        // Type has to be present in the intent, because each branch calls equals on it; values are
        // matched exactly and case-sensitively.
        String type = getIntent().getStringExtra("Type");
        _parentActivity = getIntent().getStringExtra("ParentActivity");

        // When baseUrl is missing, the About page shows no Test or Demo label.
        SharedPreferences sharedPreferences = this.getSharedPreferences("SurgiAppPrefs", MODE_PRIVATE);
        String baseUrl = sharedPreferences.getString("baseUrl", "");

        WebView w = (WebView) findViewById(R.id.webView);
        if (type.equals("Help")) {
            setTitle("Help");
            html = "<font size=\"4\"><b>Existing customers:</b><br/> Please contact your local Examplecorp account administrator.<br/><br/><br/><b>New customers:</b><br/>Please contact Examplecorp LLC <a href=\"mailto:info@examplecorp.example\" target=\"_top\">here.</a></font>";
            w.loadData(html, "text/html", "utf-8");
        } else if (type.equals("About")) {
            String productionTypeText = "";
            // The test check runs first, so a base URL containing both words is labelled Test.
            // With neither word the label is empty and the heading reads About this  App, with a
            // double space.
            if(baseUrl.contains("test"))
                productionTypeText = "Test";
            else if(baseUrl.contains("demo"))
                productionTypeText = "Demo";
            setTitle("About");
            try {
                // Looking up this app's own package gives versionName for the heading; flags of 0
                // ask for no extra package details.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                // The first %s takes the Test/Demo label and the second the version, so a demo
                // build at version 2.1 reads About this Demo App and Version 2.1.
                html = String.format("<font size=\"5\"><br/><center><b>About this %s App</b><br/>SurgiApp<br/>Version %s<br/><br/><b>About the Company</b><br/>Examplecorp LLC<br/>100 Example Street Suite 1<br/>Anytown, ST<br/><br/><a href=\"https://www.examplecorp.example\">Corporate Web Site </a><br/><br/><a href=\"https://www.examplecorp.example/privacypolicy\">Privacy Policy </a></center>", productionTypeText,version);
                w.loadData(html, "text/html", "utf-8");
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback when the package lookup fails: a shorter page with neither the version
                // nor the Test/Demo label.
                html = "<font size=\"5\"><br/><br/><center><br />SurgiApp<br />by Examplecorp, LLC<br /></center></font>";
                w.loadData(html, "text/html", "utf-8");
            }
        } else if (type.equals("TermsOfUse")) {
            setTitle("Terms of Use");
            html = "Examplecorp LLC (\"Examplecorp\" or \"We\" or \"Us\" or \"Our\") maintains this software and its website for the sole purpose of providing surgical scheduling services to employees of surgical practices.<br /> <b>Use of this software is limited to employees of certified surgical practices.  If you are not an employee of such a practice you may not use this software. </b> The software may be subject to amendment and updating without notice. While we endeavour to keep the contents of this software up-to-date and correct, we make no representations or warranties of any kind, express or implied, about the completeness, accuracy, reliability, suitability or availability with respect to the software or the information, products, services, or related graphics contained on the software for any purpose. Any reliance you place on such information is therefore strictly at your own risk. In no event will we be liable for any loss or damage including without limitation, indirect or consequential loss or damage, or any loss or damage whatsoever arising from loss of data or profits arising out of or in connection with the use of this software. Every effort is made to keep the software up and running smoothly. However, Examplecorp takes no responsibility for and will not be liable for the software being temporarily unavailable due to technical issues beyond our control.<br /><br /><b>Use of this software</b></br>When using this software you agree to be legally bound by these terms and conditions as they may be modified and posted to our website from time to time. Without prejudice to the above, by using our software or accessing our website, you agree to be legally bound by these terms and conditions of use as they apply to your use of or access to our software. If you do not wish to be bound by these terms and conditions then you may not use our software.<br /><br /><b>Copyright</b><br />This software is protected by international copyright laws and other intellectual property rights. Examplecorp, or other third party licensors, are the owner of these rights. All product and company names and logos mentioned in our software are the trademarks, service marks or trading names of their respective owners, including us. Examplecorp claims and reserves title to this software and all rights and benefits afforded under any available United States and international laws protecting copyright and other intellectual property rights in the software. Nothing herein shall be construed to limit the rights of Examplecorp and its licensees to use, modify, adapt, or enhance the software, or any derivative works based on the software, for their own purposes. Nothing herein shall be construed to expand your rights with respect to the software.  <br /><br /><b>Restrictions</b><br />You may not modify, translate, reverse engineer, decompile, disassemble, or create derivative works based on on our software.<br/><br/><b>Limitations on Obligations</b><br/>You accept the software on an \"AS IS\" basis. EXAMPLECORP MAKES NO REPRESENTATIONS OR WARRANTIES CONCERNING THE SOFTWARE, AND EXPRESSLY DISCLAIMS ALL SUCH WARRANTIES, INCLUDING WITHOUT LIMITATION ANY EXPRESS OR IMPLIED WARRANTY OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, AND NON-INFRINGEMENT OF INTELLECTUAL PROPERTY RIGHTS. Examplecorp has no obligation to assist in your installation or use of the software or to provide services or maintenance of any type with respect to the software. The entire risk as to the quality and performance of the software is borne by you. You acknowledge that the software may contain errors or bugs. You must determine whether the software sufficiently meets your requirements. This disclaimer of warranty constitutes an essential part of this Agreement.<br /><br /><b>No Consequential Damages; Indemnification.</b><br/>IN NO EVENT SHALL EXAMPLECORP BE LIABLE TO YOU FOR ANY LOST PROFITS OR OTHER INCIDENTAL OR CONSEQUENTIAL DAMAGES RELATING TO THE SUBJECT MATTER OF THIS AGREEMENT. To the extent permitted by applicable law, you agree to indemnify, defend, and hold harmless Examplecorp and its directors, officers, representatives, employees, and agents against all losses, expenses (including without limitation any legal expenses), claims, demands, suits, or other actions arising from your use of the software.<br/><br/><b>Miscellaneous</b><br/>If any provision of this Agreement is held to be unenforceable for any reason, such provision shall be modified only to the extent necessary to make it enforceable. You may not assign this Agreement. This Agreement shall be governed by and construed in accordance with the laws of the Commonwealth of New York irrespective of any conflicts of law principles. You agree that any legal action arising out of or in connection with this Agreement shall be brought in the state or Federal courts, as appropriate, in New York, New York. The applicability of the United Nations Convention of Contracts for the International Sale of Goods is expressly excluded.<br /><br />";
            w.loadData(html, "text/html", "utf-8");
        } else {
            // Any other Type, including a misspelled one, lands here and loads a page over the
            // network rather than inline text.
            w.loadUrl("https://www.examplecorp.example/contact-sales-form");
        }
    }

    /**
     * Finishes this screen first, then starts a fresh instance of the parent named in
     * ParentActivity. For any other name nothing is started, and back simply closes this screen.
     * _parentActivity has to be non-null here, because a switch on a null String throws
     * NullPointerException.
     */
    @Override
    public void onBackPressed() {
        finish();
        switch (_parentActivity) {
            case "LoginActivity":
                Intent iLoginActivity = new Intent(this, LoginActivity.class);
                startActivity(iLoginActivity);
                break;
            case "LoginPassCodeActivity":
                Intent iLoginPassCodeActivity = new Intent(this, LoginPassCodeActivity.class);
                startActivity(iLoginPassCodeActivity);
                break;
        }
    }
}
