/*
 * Shows a modal dialog that collects a host, port, database name, user and password for a database
 * connection, and records in m_ret whether the user confirmed with every field filled. The
 * constructor builds the form through init, which sets default text in some fields and then
 * replaces host, database, port and user with values from a properties file in the working
 * directory when that file can be read. OK runs checkForNullValues: any blank field keeps the
 * dialog open and shows an error naming those fields; otherwise m_ret becomes true and the dialog
 * is disposed. Cancel disposes without touching m_ret, and because the dialog is modal, m_ret can
 * be read once showing it returns.
 */
package oracle.spatial.georaster.tools;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class GeoDBDialog extends JDialog
{   
    // field names used in DB Dialog
    protected JTextField m_hostName = new JTextField();
    protected JTextField m_DBName = new JTextField();
    protected JTextField m_port = new JTextField();
    protected JTextField m_userId     = new JTextField();
    protected JTextField m_password   = new JPasswordField();
    /**
     * Starts false and is set true only in okButton_actionPerformed after validation passes, so
     * Cancel or closing the window leaves it false.
     */
    public boolean m_ret = false;

    public GeoDBDialog(JFrame frame) throws HeadlessException
    {
        super();
        init(frame);
    }
    
    private void init(JFrame frame)
    {
        // A modal dialog blocks the caller's setVisible(true) until the dialog is hidden or
        // disposed, which is what lets m_ret be read right after it returns.
        setModal(true);
        setTitle("Retrieve Raster from DB Dialog");
        setSize(500, 250);
        setResizable(false);
        
        JPanel contentPanel = new JPanel(new BorderLayout());
        JPanel fieldsPanel = new JPanel(new GridBagLayout());
        fieldsPanel.setBorder(new EmptyBorder(6,6,0,6));
        contentPanel.add(fieldsPanel, BorderLayout.NORTH);
        
        JLabel label = new JLabel("Host name:");
        // Labels get weightx 0 and fields weightx 1.0 spanning four grid columns, so extra width
        // goes to the text fields and the labels keep their natural size.
        fieldsPanel.add(label, new GridBagConstraints(0,0,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,6,3,3), 0,0));
        // Defaults are set before the properties file is read, so any value stored there overrides
        // them.
        m_hostName.setText("localhost"); 
        fieldsPanel.add(m_hostName, new GridBagConstraints(1,0,4,1,1.0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,6), 0,0));
        label.setDisplayedMnemonic('h');
        label.setLabelFor(m_hostName);
        
        label = new JLabel("Port number:");
        fieldsPanel.add(label, new GridBagConstraints(0,1,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,6,3,3), 0,0));
        m_port.setText("1521"); 
        fieldsPanel.add(m_port, new GridBagConstraints(1,1,4,1,1.0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,6), 0,0));
        label.setDisplayedMnemonic('P');
        label.setLabelFor(m_port);
        
        label = new JLabel("Database name:");
        fieldsPanel.add(label, new GridBagConstraints(0,2,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,6,3,3), 0,0));
        m_DBName.setText("ORCL"); 
        fieldsPanel.add(m_DBName, new GridBagConstraints(1,2,4,1,1.0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,6), 0,0));
        label.setDisplayedMnemonic('D');
        label.setLabelFor(m_DBName);
        
        
        label = new JLabel("User name: ");
        fieldsPanel.add(label, new GridBagConstraints(0,3,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,6,3,3), 0,0));
        fieldsPanel.add(m_userId, new GridBagConstraints(1,3,4,1,1.0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,6), 0,0));
        label.setDisplayedMnemonic('U');
        label.setLabelFor(m_userId);
        
        label = new JLabel("Password: ");
        fieldsPanel.add(label, new GridBagConstraints(0,4,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,6,3,3), 0,0));
        fieldsPanel.add(m_password, new GridBagConstraints(1,4,4,1,1.0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,6), 0,0));
        // The mnemonic is 'A' because 'P' is already taken by the port label.
        label.setDisplayedMnemonic('A');
        label.setLabelFor(m_password);
        
        this.getContentPane().add(contentPanel);
        
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        JButton saveBtn =  new JButton("  OK   ");
        JButton exitBtn =  new JButton("Cancel");
        
        saveBtn.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButton_actionPerformed(e);
            }
            });
        
        exitBtn.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButton_actionPerformed(e);
            }
            });
        
        buttonPanel.add(saveBtn,new GridBagConstraints(0,0,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,6,3), 0,0));
        buttonPanel.add(exitBtn,new GridBagConstraints(1,0,1,1,0,0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,3,6,6), 0,0));
        saveBtn.requestFocus();
         
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(buttonPanel, BorderLayout.EAST);
        contentPanel.add(panel, BorderLayout.SOUTH);
        


        saveBtn.setDefaultCapable(true);
        // Making OK the root pane's default button means pressing Enter in any field triggers the
        // same validation as clicking OK.
        this.getRootPane().setDefaultButton(saveBtn);


   	// Try-with-resources closes the stream. If the file is missing or unreadable, the exception is
   	// swallowed and the defaults stay. Only four keys are read, and the password field is never
   	// filled from the file.
   	try(FileInputStream in = new FileInputStream("GeoRasterTool.properties"))
	{ 
            Properties p = new Properties();

            p.load(in);
            if (p.getProperty("m_hostName") != null)
                    m_hostName.setText(p.getProperty("m_hostName"));	  
            if (p.getProperty("m_DBName") != null)
                    m_DBName.setText(p.getProperty("m_DBName"));	
            if (p.getProperty("m_port") != null)
                    m_port.setText(p.getProperty("m_port"));
            if (p.getProperty("m_userId") != null)
                    m_userId.setText(p.getProperty("m_userId"));	    			
        }
    	catch(Exception e)
    	{
    	}	
	// put dialog 150 pixels down and to the right of main window
	int xOffset = 150 , yOffset = 150;
	// The frame is dereferenced here, so init requires a non-null frame; a null one throws
	// NullPointerException.
	this.setLocation(frame.getLocation().x + xOffset, frame.getLocation().y+yOffset);

        
    }    

    // Item handlers
    void okButton_actionPerformed(ActionEvent e) 
    {
       	// A null result means nothing is missing; otherwise the result is the comma-separated list
       	// of blank field names.
       	String ret = checkForNullValues();
        if (ret!=null)
        {
        	// DEFAULT_OPTION shows only an OK choice. Returning afterwards keeps the dialog open
        	// with m_ret still false, so the user can fill in the missing values.
        	JOptionPane.showConfirmDialog(this,"Missing values for : " +ret, "Error!", JOptionPane.DEFAULT_OPTION);
            return;
        }
        m_ret = true;
        this.dispose();
    }  
    
    void cancelButton_actionPerformed(ActionEvent e) 
    {
        this.dispose();
    }  
    
	  
    private String checkForNullValues()
    {
		// Fields are checked in a fixed order: host, port, database, user, password. nCount
		// decides whether a separator goes before each name. For example, if only host and user
		// are blank, the result is "Host name, User ID".
		StringBuffer buffer = new StringBuffer();
		int nCount = 0;
		
		String temp = m_hostName.getText();
		// trim means a value made only of spaces counts as missing, the same as empty text.
		if (temp==null || temp.trim().length()==0)
		{			
                    if (nCount != 0)
                            buffer.append(", Host name");
                    else
                    buffer.append("Host name");
                    nCount += 1;
		}
	
		temp = m_port.getText();
		if (temp==null || temp.trim().length()==0)
		{			
                    if (nCount != 0)
                            buffer.append(", Port Number");
                    else
                    buffer.append("Port Number");
                    nCount += 1;
		}
		
		temp = m_DBName.getText();
		if (temp==null || temp.trim().length()==0)
		{			
                    if (nCount != 0)
                            buffer.append(", Database name");
                    else
                    buffer.append("Database name");
                    nCount += 1;
		}
	
        temp = m_userId.getText();
		if (temp==null || temp.trim().length()==0)
		{			
                    if (nCount != 0)
                            buffer.append(", User ID");
                    else
                    buffer.append("User ID");
                    nCount += 1;
		}
	
                // getText on the password field returns the typed characters as a String, so the
                // same blank check applies to it as to the other fields.
                temp = m_password.getText();
		if (temp==null || temp.trim().length()==0)
		{			
                    if (nCount != 0)
                            buffer.append(", Password");
                    else
                    buffer.append("Password");
                    nCount += 1;
		}		

		// Returning null rather than an empty string when nothing is missing is what
		// okButton_actionPerformed tests for.
		if (nCount == 0)
			return null;
		else
			return buffer.toString();
    	
    }
}
