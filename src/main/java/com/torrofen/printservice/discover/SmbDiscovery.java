/*
 * Browses SMB folders for shared printers and checks saved printer URLs. Without a filter, start
 * walks a stack of folders. loadItems pushes or pops a level, then a background thread lists the
 * top folder, retrying with saved, user-entered or workgroup-based credentials, and reports
 * folders, printers and a result to the ProfileCallback. With a filter, start hands over to the
 * superclass, and run() turns each saved URL into a host and share, looks it up, and reports the
 * printers still listed. Credentials that succeed are saved in the default preferences for later
 * lookups, and toPrinter embeds them in each printer's transport URL.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ProfileCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.SelectionList;
import com.torrofen.printservice.Spot;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeSmb;
import com.torrofen.printservice.smb.SmbItemWrapper;
import com.torrofen.printservice.util.User;
import com.torrofen.smbv2client.SmbAuth;
import com.torrofen.smbv2client.SmbAuthException;
import com.torrofen.smbv2client.SmbBrowser;
import com.torrofen.smbv2client.SmbException;
import com.torrofen.smbv2client.SmbItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

public class SmbDiscovery extends DiscoverTask implements SelectionList {
    private ProfileCallback listener;
    private SmbBrowser smbClient;
    /**
     * Navigation path: the bottom is the first item pushed and the top is the folder being listed.
     */
    private Stack<SmbItem> folderStack = new Stack<SmbItem>();
    /**
     * Cleared before each listing or lookup and refilled by it; the same lists are passed to the
     * listener.
     */
    private List<Spot> folders = new Vector<Spot>();
    private SharedPreferences prefs;
    private List<Printer2> printers = new Vector<Printer2>();

    public SmbDiscovery(Context context, int discoveryFlag, ProfileCallback callback, Set<String> hosts) {
        super(context, discoveryFlag, "smb", hosts);
        this.listener = callback;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);


        this.smbClient = new SmbBrowser();
    }


    /**
     * Uses anonymous access when username is null or empty; domain and password are then ignored.
     * The host item is pushed onto the current stack, so getItems shows it after any earlier
     * levels.
     */
    public void browseHost(String host, String domain, String username, String password) {
        SmbAuth auth = null;
        if (username != null && !username.equals("")) {
            auth = new SmbAuth(domain, username, password);
        } else {
            auth = SmbAuth.ANONYMOUS;
        }
        SmbBrowser browser = new SmbBrowser();
        SmbItem item = browser.getHost(host, auth);
        loadItems(item);

    }

    /**
     * Descends into the chosen folder. The item must be an SmbItemWrapper, and null is ignored.
     */
    @Override
    public void add(Spot item) {
        if (item != null)
            loadItems(((SmbItemWrapper) item).getSmbItem());
    }

    /**
     * Goes up one level through the null case of loadItems.
     */
    @Override
    public void clear() {
        loadItems(null);
    }

    /**
     * Returns the names of the stack entries above the bottom one, outermost first; with zero or
     * one entry the list is empty.
     */
    @Override
    public List<String> getItems() {
        List<String> result = new ArrayList<String>();
        if (folderStack.size() > 1) {
            for (int i = 1; i < folderStack.size(); i++) {
                result.add(folderStack.get(i).getName());
            }
        }
        return result;
    }

    /**
     * Checks each saved printer URL in filter. onPrintersFound is called after each URL with the
     * list built so far. The first exception skips the remaining URLs and produces ERROR_SMB.
     */
    @Override
    public synchronized void run() {
        super.run();
        listener.onStart();
        Result result = Result.OK;
        printers.clear();
        folders.clear();

        try {

            for (String printerUrl : filter) {
                URI uri = null;
                try {
                    uri = new URI(printerUrl);
                } catch (URISyntaxException e) {
                    // "smb://192.168.0.1:445/printer/subprinter/"
                    // Could be Printer with space symbol.
                    int idx = printerUrl.lastIndexOf('/', printerUrl.length() - 2);
                    String printerName = printerUrl.substring(idx + 1, printerUrl.length() - 1);
                    printerName = URLEncoder.encode(printerName, "UTF-8");
                    printerUrl = printerUrl.substring(0, idx) + "/" + printerName + "/";
                    uri = new URI(printerUrl);
                }
                String host = uri.getHost();

                // Leading and trailing slashes are stripped and the path is decoded, which turns +
                // back into a space and gives printer/sub printer as the share name.
                String path = uri.getPath();
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                String sharedPrinterName = URLDecoder.decode(path, "UTF-8");

                // Reuses credentials saved by a successful listing; without a saved login the
                // lookup is anonymous.
                String smbLogin = prefs.getString("smb_login", null);
                String smbPassword = prefs.getString("smb_password", null);
                String smbDomain = prefs.getString("smb_domain", null);
                SmbAuth auth = SmbAuth.ANONYMOUS;
                if (smbLogin != null && !"".equals(smbLogin)) {
                    auth = new SmbAuth(smbDomain, smbLogin, smbPassword);
                }
                SmbItem printer = smbClient.getShare(host, sharedPrinterName, auth);
                // The printer is added only if it still appears among its parent's items, as
                // judged by equals.
                List<SmbItem> items = smbClient.listItems(printer.getParent());
                for (SmbItem item : items) {
                    if (item.equals(printer)) {
                        printers.add(toPrinter(printer));
                        break;
                    }
                }
                listener.onPrintersFound(printers);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = Result.DISCOVER_ERROR;
            ResultType resultType = ResultType.ERROR_SMB;
            resultType.setMessage(e.getMessage());
            result.setType(resultType);
        }

        listener.onResult(result);
    }

    /**
     * Without a filter, no thread is started here: the stack is reset and the root is listed
     * through loadItems, which starts its own thread. With a filter, super.start is called
     * instead.
     */
    @Override
    public synchronized void start() {
        folderStack.clear();
        if (null == filter || filter.size() <= 0) {
            loadItems(smbClient.getRoot());
        } else {
            super.start();
        }
    }

    /**
     * Null pops one level when the stack is not empty. Any other item is pushed unless the same
     * object is already on top, so reloading the current folder does not add it twice. The lists
     * are cleared before the background listing begins.
     */
    private void loadItems(SmbItem patch) {
        if (patch == null && !folderStack.empty()) {
            folderStack.pop();
        } else if (folderStack.size() == 0 || patch != folderStack.lastElement()) {
            folderStack.add(patch);
        }
        printers.clear();
        folders.clear();

        new Thread() {

            @Override
            public void run() {

                Result result = Result.OK;
                // The folder is read when the thread runs, so it is whatever is on top of the
                // stack at that moment.
                SmbItem parent = folderStack.lastElement();
                listener.onStart();

                // Each pass of the labelled loop is one listing attempt, counted by i. Each exit
                // goes through break list after a single onResult.
                list:
                for (int i = 1; true; i++) {
                    try {
                        List<SmbItem> items = smbClient.listItems(parent);
                        // Credentials are saved only when a user name is set, so anonymous access
                        // leaves saved ones untouched; apply writes them in the background.
                        if (!"".equals(parent.getAuth().getUser())) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("smb_login", parent.getAuth().getUser());
                            editor.putString("smb_password", parent.getAuth().getPassword());
                            editor.putString("smb_domain", parent.getAuth().getDomain());
                            editor.apply();
                        }

                        for (SmbItem item : items) {
                            // Items of type printer become printers; every other item is offered
                            // as a folder.
                            if ("printer".equals(item.getType())) {
                                printers.add(toPrinter(item));
                            } else {
                                folders.add(new SmbItemWrapper(item));
                            }
                        }
                        // Callbacks arrive in this order: folders, printers, then the result.
                        listener.onSpotsLoaded(folders);
                        listener.onPrintersFound(printers);
                        listener.onResult(result);
                        break list;
                    } catch (SmbAuthException e) {
                        SmbException smbException = e;

                        // first try to use login and password from saved preferences
                        if (i == 1) {
                            String login = prefs.getString("smb_login", null);
                            String password = prefs.getString("smb_password", null);
                            String domain = prefs.getString("smb_domain", null);
                            if (login != null && !"".equals(login)) {
                                parent.setAuth(new SmbAuth(domain, login, password));
                            } else {
                                i++;
                            }
                        }

                        // second try to use data of user input
                        if (i == 2) {
                            String token = listener.getToken();
                            if (token == null) {
                                folderStack.pop();
                                listener.onResult(Result.CANCEL);
                                break list;
                            }
                            int sdx = token.indexOf(':');
                            String userName = token.substring(0, sdx);
                            String password = token.substring(sdx + 1);
                            sdx = userName.indexOf('\\');
                            if (sdx == -1) {
                                sdx = userName.indexOf('/');
                            }
                            String domain = null;
                            if (sdx != -1) {
                                domain = userName.substring(0, sdx);
                                userName = userName.substring(sdx + 1);
                            }
                            parent.setAuth(new SmbAuth(domain, userName, password));
                        }

                        // last try to use username provided by user but
                        // with current domain(workgroup)
                        if (i == 3) {
                            String userName = parent.getAuth().getUser();
                            String password = parent.getAuth().getPassword();
                            String domain = parent.getAuth().getDomain();
                            if (domain != null) {
                                smbException.printStackTrace();
                                result = Result.DISCOVER_ERROR;
                                ResultType resultType = ResultType.ERROR_SMB;
                                resultType.setMessage(e.getMessage());
                                result.setType(resultType);
                                folderStack.pop();
                                listener.onResult(result);
                                break list;
                            }
                            domain = parent.getParent().getName();
                            parent.setAuth(new SmbAuth(domain, userName, password));
                        }

                        // Reached on the fourth failed attempt, after the retry with the derived
                        // domain.
                        if (i > 3) {
                            smbException.printStackTrace();
                            result = Result.DISCOVER_ERROR;
                            ResultType resultType = ResultType.ERROR_SMB;
                            resultType.setMessage(e.getMessage());
                            result.setType(resultType);
                            folderStack.pop();
                            listener.onResult(result);
                            break list;
                        }
                    } catch (SmbException e) {
                        e.printStackTrace();
                        result = Result.DISCOVER_ERROR;
                        ResultType resultType = ResultType.ERROR_SMB;
                        resultType.setMessage(e.getMessage());
                        result.setType(resultType);
                        folderStack.pop();
                        listener.onResult(result);
                        PrintersManager.reportException(e);
                        break list;
                    }
                }

            }

        }.start();
    }

    /**
     * Builds a printer owned by a User named after the parent item, with the item URI as its id
     * and the item name as both title and model.
     */
    private static Printer toPrinter(SmbItem item) {
        String printerUri = item.getUri();
        Printer printer = new Printer(3);
        printer.owner = new User();
        printer.owner.name = item.getParent().getName();
        printer.capabilities = new Hashtable<>();
        printer.online = true;
        printer.id.add(printerUri);
        printer.title = item.getName();
        printer.model = item.getName();

        String smbDomain = item.getAuth().getDomain();
        String smbLogin = item.getAuth().getUser();
        String smbPassword = item.getAuth().getPassword();
        // Credentials are joined as domain;login:password, with each part added only when
        // non-null. For example, domain D, login u and password p give D;u:p, which URL-encodes to
        // D%3Bu%3Ap.
        StringBuilder auth = new StringBuilder();
        if (smbDomain != null) {
            auth.append(smbDomain);
            auth.append(';');
        }
        if (smbLogin != null) {
            auth.append(smbLogin);
            auth.append(':');
        }
        if (smbPassword != null) {
            auth.append(smbPassword);
        }

        printer.setTransportType(new TransportTypeSmb(printerUri, "smb://" + URLEncoder.encode(auth.toString()) + "@" + printerUri.substring(6)));
        return printer;
    }

}
