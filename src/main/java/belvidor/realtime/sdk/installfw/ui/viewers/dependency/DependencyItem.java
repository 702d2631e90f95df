package belvidor.realtime.sdk.installfw.ui.viewers.dependency;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import belvidor.realtime.sdk.installfw.actiondefs.dependencies.IDependencyStatus;
import belvidor.realtime.sdk.installfw.core.Project;
import belvidor.realtime.sdk.installfw.helpers.ImageHelper;

/**
 * One row of the DependencyViewer: the severity icon, the title in bold and the message below it.
 * The status is the item's data.
 */
public class DependencyItem extends Composite {

  /**
   * Told when the item is clicked or the Up and Down keys are pressed on it.
   */
  public interface IndexListener {
    void select();
    void selectNext();
    void selectPrevious();
  }

  private Label icon_label = null;
  private Label title_label = null;
  private Label message_label = null;
  private IndexListener index_listener = null;
  private Color background = null;

  public DependencyItem(Composite parent, int style, IDependencyStatus status) {
    super(parent, style);
    setData(status);
    setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    GridLayout grid_layout = new GridLayout(2, false);
    setLayout(grid_layout);

    icon_label = new Label(this, SWT.NONE);
    icon_label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));

    title_label = new Label(this, SWT.NONE);
    title_label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
    title_label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    message_label = new Label(this, SWT.WRAP);
    GridData message_data = new GridData(GridData.FILL_HORIZONTAL);
    // A wrapping label needs a width hint, or it asks for its whole text on one line.
    message_data.widthHint = 350;
    message_label.setLayoutData(message_data);

    MouseAdapter mouse_listener = new MouseAdapter() {
      public void mouseDown(MouseEvent e) {
        if (index_listener != null) {
          index_listener.select();
        }
      }
    };
    addMouseListener(mouse_listener);
    Control[] children = getChildren();
    for (int i = 0; i < children.length; i++) {
      children[i].addMouseListener(mouse_listener);
    }

    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (index_listener == null) {
          return;
        }
        if (e.keyCode == SWT.ARROW_DOWN) {
          index_listener.selectNext();
        } else if (e.keyCode == SWT.ARROW_UP) {
          index_listener.selectPrevious();
        }
      }
    });
  }

  public void setIndexListener(IndexListener index_listener) {
    this.index_listener = index_listener;
  }

  /**
   * Shows the status's icon, title and message.
   */
  public void refresh() {
    IDependencyStatus status = (IDependencyStatus)getData();
    String image;
    if (status.getSeverity() <= Project.Severity.ERROR) {
      image = ImageHelper.Constants.IMG_VIEW_ERROR;
    } else if (status.getSeverity() == Project.Severity.WARNING) {
      image = ImageHelper.Constants.IMG_VIEW_WARNING;
    } else {
      image = ImageHelper.Constants.IMG_VIEW_INFO;
    }
    icon_label.setImage(ImageHelper.getInstance().getImage(image));
    title_label.setText(status.getTitle() == null ? "" : status.getTitle());
    message_label.setText(status.getMessage() == null ? "" : status.getMessage());
    layout(true);
  }

  /**
   * Sets the background that follows the item's position: alternate rows are shaded.
   */
  public void setColor(int index) {
    background = getDisplay().getSystemColor(
        index % 2 == 0 ? SWT.COLOR_LIST_BACKGROUND : SWT.COLOR_WIDGET_LIGHT_SHADOW);
    paint(background, getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
  }

  /**
   * Shows the item in the selection colours and gives it focus, or back in its own background.
   */
  public void select(boolean selected) {
    if (selected) {
      paint(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION),
          getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
      forceFocus();
    } else {
      paint(background, getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
    }
  }

  private void paint(Color back, Color fore) {
    setBackground(back);
    setForeground(fore);
    Control[] children = getChildren();
    for (int i = 0; i < children.length; i++) {
      children[i].setBackground(back);
      children[i].setForeground(fore);
    }
  }
}
