/*
 * Koin module that supplies MainActivityViewModel instances, built with no dependencies.
 */
package solmerix.target.augmetic.warrior.di

import solmerix.target.augmetic.warrior.viewmodel.MainActivityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mainModule = module {
    viewModel {
        MainActivityViewModel()
    }
}
