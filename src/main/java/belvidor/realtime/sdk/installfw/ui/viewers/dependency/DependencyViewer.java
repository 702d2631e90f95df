/*
 * Shows IDependencyStatus elements as a vertical stack of DependencyItem controls inside a
 * vertically scrolling composite, under the JFace StructuredViewer API. Each child's widget data
 * is read back as its element, so lookups, queries and rebuilds all scan the inner composite's
 * children. Adding or refreshing everything disposes and recreates every item in sorted order,
 * passing each its index to setColor; removal recolors the survivors by their new index. Items
 * move selection among themselves through a listener, wrapping at both ends, while the viewer
 * itself always reports an empty selection.
 */
package belvidor.realtime.sdk.installfw.ui.viewers.dependency;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

import belvidor.realtime.sdk.installfw.actiondefs.dependencies.IDependencyStatus;

public class DependencyViewer extends StructuredViewer {

  /**
   * scrolled is the outer control given to callers; control is its content, whose children are the
   * items.
   */
  private ScrolledComposite scrolled = null;
  private Composite control = null;

  public DependencyViewer(Composite container, int style) {
    super();

    // Scrolling moves two lines of the default font, e.g. 18 for a height of 9.
    int font_height = 
        JFaceResources.getDefaultFont().getFontData()[0].getHeight();

    scrolled = new ScrolledComposite(container, SWT.V_SCROLL | style);
    scrolled.getVerticalBar().setIncrement(2 * font_height);
    scrolled.setExpandHorizontal(true);
    scrolled.setExpandVertical(true);

    GridLayout grid_layout = new GridLayout();
    grid_layout.marginWidth = 0;
    grid_layout.marginHeight = 0;
    grid_layout.horizontalSpacing = 0;
    grid_layout.verticalSpacing = 0;
    control = new Composite(scrolled, SWT.NONE);
    control.setLayout(grid_layout);
    control.setBackground(
        container.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
    scrolled.setContent(control);

    // Hooks the inner composite, not the scroller, to the viewer.
    hookControl(control);
    setSorter(new DependencyViewerSorter());

  }

  /**
   * Merges the shown elements with the new ones, sorts all of them, then disposes and recreates
   * every item so that order and color index match. It does not resize anything; refresh() does
   * that. An element already shown appears twice if added again, and elements that are not
   * IDependencyStatus fail in toArray.
   */
  public void add(Object[] elements) {
    ViewerSorter sorter = getSorter();
    List new_items = new ArrayList(control.getChildren().length + elements.length);
    Control[] existing_items = control.getChildren();
    for (int i = 0; i < existing_items.length; i++) {
      new_items.add(existing_items[i].getData());
    }
    
    for (int i = 0; i < elements.length; i++) {
      new_items.add(elements[i]);
    }
    
    IDependencyStatus[] status_array = 
        new IDependencyStatus[new_items.size()];
    new_items.toArray(status_array);
    
    if (sorter != null) {
      sorter.sort(this, status_array);
    }

    for (int i = 0; i < existing_items.length; i++) {
      existing_items[i].dispose();
    }
    
    for (int i = 0; i < new_items.size(); i++) {
      DependencyItem item = createDependencyItem(status_array[i]);
      item.setColor(i);
    }
  }

  /**
   * Unlike the base refresh, this does not re-read the content provider. It only sizes the content
   * to its preferred size, makes that the scroller's minimum size and lays it out again.
   */
  public void refresh() {
    Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    control.setSize(size);
    scrolled.setMinSize(size);
    control.layout(true);
  }

  /**
   * Collects every item's element and removes them all through remove().
   */
  public void clear() {
    Control[] children = control.getChildren();
    IDependencyStatus[] status_array = 
        new IDependencyStatus[children.length];
    for (int i = 0; i < children.length; i++) {
      status_array[i] = ((IDependencyStatus)children[i].getData());
    }
    remove(status_array);
  }

  public Control getControl() {
    return scrolled;
  }
  
  /**
   * Returns true at the first item whose status is critical, and false when there are no items;
   * hasErrors and hasWarnings follow the same pattern.
   */
  public boolean hasCriticalErrors() {
    Control[] children = control.getChildren();
    for (int i = 0; i < children.length; i++) {
      IDependencyStatus status = ((IDependencyStatus)children[i].getData());
      if (status.isCritical() == true) {
        return true;
      } 
    }
    
    return false;
  }

  public boolean hasErrors() {
    Control[] children = control.getChildren();
    for (int i = 0; i < children.length; i++) {
      IDependencyStatus status = ((IDependencyStatus)children[i].getData());
      if (status.isError() == true) {
        return true;
      } 
    }
    
    return false;
  }

  public boolean hasWarnings() {
    Control[] children = control.getChildren();
    for (int i = 0; i < children.length; i++) {
      IDependencyStatus status = ((IDependencyStatus)children[i].getData());
      if (status.isWarning() == true) {
        return true;
      } 
    }
    
    return false;
  }
  
  /**
   * Elements with no matching item are skipped. The remaining items are recolored by their new
   * positions so the color sequence has no gaps.
   */
  public void remove(Object[] elements) {
    for (int i = 0; i < elements.length; i++) {
      Widget item = doFindItem(elements[i]);
      if (item != null) {
        unmapElement(elements[i]);
        item.dispose();
      }
    }

    Control[] existing_children = control.getChildren();
    for (int i = 0; i < existing_children.length; i++) {
      DependencyItem item = (DependencyItem)existing_children[i];
      item.setColor(i);
    }

    scrolled.setContent(control);
  }

  /**
   * Does nothing, so elements are not scrolled into view.
   */
  public void reveal(Object element) {
  }

  public int size() {
    return control.getChildren().length;
  }

  /**
   * The listener's select clears the selection on every other item before selecting this one; next
   * and previous delegate to the viewer.
   */
  protected DependencyItem createDependencyItem(IDependencyStatus status) {
    DependencyItem item = new DependencyItem(control, SWT.NONE, status);
    item.setIndexListener(new DependencyItem.IndexListener() {
      public void select() {
        Control[] children = control.getChildren();
        for (int i = 0; i < children.length; i++) {
          DependencyItem child = (DependencyItem)children[i];
          if (item.equals(child) == false) {
            child.select(false);
          }
        }
        
        item.select(true);
      }
      public void selectNext() {
        DependencyViewer.this.selectNext(item);
      }
      public void selectPrevious() {
        DependencyViewer.this.selectPrevious(item);
      }
    });

    item.refresh();
    return item;
  }

  /**
   * The input has no widget of its own, so none is returned.
   */
  protected Widget doFindInputItem(Object element) {
    return null;
  }

  /**
   * Returns the first live child whose data equals the element, or null.
   */
  protected Widget doFindItem(Object element) {
    Control[] existing_children = control.getChildren();
    for (int i = 0; i < existing_children.length; i++) {
      if (
          (existing_children[i].isDisposed() == false) && 
          (existing_children[i].getData() != null) && 
          (existing_children[i].getData().equals(element)) ) {
        return existing_children[i];
      }
    }

    return null;
  }

  /**
   * Replaces the item by disposing it and adding the element again, which rebuilds and re-sorts
   * every item.
   */
  protected void doUpdateItem(Widget item, Object element, boolean full_map) {
    if (usingElementMap()) {
      unmapElement(item);
    }

    item.dispose();
    add(new Object[] { element });
    
  }

  protected List getSelectionFromWidget() {
    return new ArrayList(0);
  }

  /**
   * Rebuilds all items from the new input's sorted children.
   */
  protected void inputChanged(Object input, Object old_input) {
    super.inputChanged(input, old_input);

    refreshAll();
    scrolled.setContent(control);
  }

  /**
   * A null element is ignored and the root triggers a full rebuild. An element with no item is
   * added, while an existing item is refreshed in place and the sizes are recomputed.
   */
  protected void internalRefresh(Object element) {
    if (element == null) {
      return;
    } else if (element.equals(getRoot()) == true) {
      refreshAll();
      return;
    }

    Widget widget = findItem(element);
    if (widget == null) {
      add(new Object[] { element });
      return;
    }

    ((DependencyItem)widget).refresh();
    Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
    control.setSize(size);
    scrolled.setMinSize(size);
  }

  protected void refreshAll() {

    // getSortedChildren applies the viewer's filters and sorter to the content provider's
    // children.
    Object[] status_array = getSortedChildren(getRoot());
    Control[] existing_children = control.getChildren();

    for (int i = 0; i < existing_children.length; i++) {
      existing_children[i].dispose();
    }

    for (int i = 0; i < status_array.length; i++) {
      DependencyItem item = 
          createDependencyItem((IDependencyStatus)status_array[i]);
      item.setColor(i);
    }

  }

  /**
   * Finds the item and selects the one after it, wrapping from last to first: with three items,
   * index 2 moves to 0. A lone item deselects and then reselects itself, and an item that is not
   * found changes nothing.
   */
  protected void selectNext(DependencyItem item) {
    Control[] children = control.getChildren();
    for (int i = 0; i < children.length; i++) {
      DependencyItem child = (DependencyItem)children[i];
      if (item.equals(child) == true) {
        DependencyItem next;
        if (i == children.length - 1) {
          next = (DependencyItem)children[0];
        } else {
          next = (DependencyItem)children[i + 1];
        }
        item.select(false);
        next.select(true);
        return;
      }
    }
  }

  /**
   * Mirrors selectNext, wrapping from index 0 to the last item.
   */
  protected void selectPrevious(DependencyItem item) {
    Control[] children = control.getChildren();
    for (int i = 0; i < children.length; i++) {
      DependencyItem child = (DependencyItem)children[i];
      if (item.equals(child) == true) {
        DependencyItem previous;
        if (i == 0) {
          previous = (DependencyItem)children[children.length - 1];
        } else {
          previous = (DependencyItem)children[i - 1];
        }
        item.select(false);
        previous.select(true);
        return;
      }
    }
  }

  /**
   * Ignores the request, so setSelection does not change which item is selected.
   */
  protected void setSelectionToWidget(List selection, boolean reveal) {
  }

}
