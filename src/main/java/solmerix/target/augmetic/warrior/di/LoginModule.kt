/*
 * Koin module for login, where a single LoginRepository is shared by every LoginViewModel that
 * Koin creates.
 */
package solmerix.target.augmetic.warrior.di

import solmerix.target.augmetic.warrior.repository.LoginRepository
import solmerix.target.augmetic.warrior.viewmodel.LoginViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val loginModule = module {
    single {
        LoginRepository()
    }
    viewModel {
        LoginViewModel(repo = get())
    }
}
