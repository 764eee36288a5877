/*
 * Supplies the default CreationExtras used when creating view models.
 */
package app.ui;

import androidx.lifecycle.viewmodel.CreationExtras;

public interface ViewModelOwner {
    CreationExtras getDefaultViewModelCreationExtras();
}
