package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Dialog used to get item name from the user. 
 * <p>The class {@link guiDialog} provides the
 * ability to validate input automatically and will not allow
 * the user to exit the dialog until the provided input is
 * in the proper format, and all validation scripts
 * have been run successfully.
 * 
 * @param <T> type of item being created
 */
public class NewDlg<T extends INamed> extends guiDialog {
    private static final long serialVersionUID = 5381656238273106373L;
    private final IPyroObject d_mgr;
    private final Class<T> d_type;
    private final guiTextField d_name;
    private final String d_typeDesc;

    private Set<String> d_reservedNames;
    
    /**
     * instantiate the dialog with a
     * default name that should be unique to the domain
     * referenced
     * 
     * @param mgr the domain component manager that will own the item being managed
     * @param type type of object being created, informs the default name of a unique value
     * @param descrip description of the type of object being created
     */
    public NewDlg(IPyroObject mgr, Class<T> type, String descrip) {
        super(Application.getApp().getActiveFrame(), 
        		String.format(Intl.intl("New %s"), descrip), 9);
                
        this.d_mgr = mgr;
        this.d_typeDesc = descrip;
        this.d_type = type;
        // Must run after d_mgr and d_type are set, because the default name comes from that type's
        // name registry.
        this.d_name = new guiTextField(generateUniqueName());
                
        guiPanel dialogPane = this.getDialogPane();
        dialogPane.setLayout(new GridBagLayout());

        GridBagUtil.add(dialogPane, new guiLabel(Intl.intl("Name")+":"), 
        		0, 0, 1, 1, 
        		0, 0, 
        		6, 12, 
        		GridBagConstraints.NONE, 
        		0.0, 0.0, 
        		GridBagConstraints.WEST);
        GridBagUtil.add(dialogPane, this.d_name,
        		1, 0, 1, 1,
        		0, 0, 
        		6, 0);
    }

    /**
     * add a string to the list of reserved names.
     * If the user enters a name that is reserved and
     * press the "Ok" button validation will fail and
     * the dialog will not be allowed to close.
     * 
     * @param reservedName string that must be rejected by 
     * {@link #validateData(boolean, boolean)} as a name that can be used.
     */
    public void addReservedName(String reservedName) {
    	// The set is created lazily; a null set means no names are reserved.
    	if(null == this.d_reservedNames)
    		this.d_reservedNames = new HashSet<String>();
    	
    	this.d_reservedNames.add(reservedName);
    }
            
    /**
     * overridden from {@link guiDialog}
     */
    @Override
    public boolean validateData(boolean bShow,boolean optionalFocus)  {
        // Base validation runs first, and a failure there skips the name checks.
        if(!super.validateData(bShow, optionalFocus))
            return false;

        // Checks use the trimmed text, so a name made only of spaces counts as empty.
        String value = this.d_name.getText().trim();

        if(value.length() < 1) {
            this.showMessageBox(String.format(Intl.intl("You must name the %s."),this.d_typeDesc));
            d_name.requestFocus();
            d_name.selectAll();
            return false;
        }
        else if(((PyroMod)this.d_mgr.getDomain()).getNames(this.d_type).isRegistered(value)) {
            this.showMessageBox(Intl.intl("Name already in use.") +"\n"+ 
        		String.format(Intl.intl("Each %s must have a unique name."),this.d_typeDesc));
            d_name.requestFocus();
            d_name.selectAll();
            return false;
        }
        else if(null != this.d_reservedNames && this.d_reservedNames.contains(value)) {
            this.showMessageBox(Intl.intl("This name is reserved.  Please choose another."));
            d_name.requestFocus();
            d_name.selectAll();
            return false;
        }

        return true;
    }
            
    /**
     * overridden from {@link guiDialog}
     *  
     * @see guiDialog#doModal()
     */
    @Override
    public int doModal() {
        return super.doModal();
    }
    
    /**
     * @return string representing the name the user input
     */
    public String getName() {
        return this.d_name.getValue();
    }

    private String generateUniqueName() {
        // Called from the constructor, so it must not depend on the text field.
        return ((PyroMod)this.d_mgr.getDomain()).getNames(this.d_type).generateName();
    }

    private boolean nameInUse(String name) {
        return ((PyroMod)this.d_mgr.getDomain()).getNames(this.d_type).isRegistered(name);
    }
    
}
