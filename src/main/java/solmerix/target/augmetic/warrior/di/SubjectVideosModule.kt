package solmerix.target.augmetic.warrior.di

import solmerix.target.augmetic.warrior.repository.SubjectVideosRepository
import solmerix.target.augmetic.warrior.viewmodel.SubjectVideosViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val subjectVideosModule = module {

    single {
        // Creating this throws at first request unless some loaded module provides the
        // VimeoDownloadUrlService type.
        SubjectVideosRepository(
            vimeoDownloadUrlService = get()
        )
    }

    viewModel {
        SubjectVideosViewModel(repository = get())
    }

}
