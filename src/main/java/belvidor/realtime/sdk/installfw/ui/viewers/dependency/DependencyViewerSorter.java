/*
 * The severity value is the category. ViewerSorter orders by category ascending before comparing
 * labels, so lower severity numbers come first.
 */
package belvidor.realtime.sdk.installfw.ui.viewers.dependency;

import org.eclipse.jface.viewers.ViewerSorter;

import belvidor.realtime.sdk.installfw.actiondefs.dependencies.IDependencyStatus;

/**
 * Orders failed dependencies by severity, critical first.
 */
public class DependencyViewerSorter extends ViewerSorter {

  public int category(Object element) {
    return ((IDependencyStatus)element).getSeverity();
  }
}
