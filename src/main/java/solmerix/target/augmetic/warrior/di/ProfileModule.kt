/*
 * Wires profile code for Koin, with every ProfileViewModel sharing one ProfileRepository.
 */
package solmerix.target.augmetic.warrior.di

import solmerix.target.augmetic.warrior.repository.ProfileRepository
import solmerix.target.augmetic.warrior.viewmodel.ProfileViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val profileModule = module {

    single {
        ProfileRepository()
    }


    viewModel {
        // get() resolves the single repository declared above.
        ProfileViewModel(repo = get())
    }

}
