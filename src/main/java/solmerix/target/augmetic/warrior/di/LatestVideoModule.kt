/*
 * Koin wiring for the latest-video feature: a VimeoDownloadUrlService created from appModule's
 * Retrofit feeds one LatestVideoRepository, which every LatestVideoViewModel receives.
 */
package solmerix.target.augmetic.warrior.di

import solmerix.target.augmetic.warrior.api.VimeoDownloadUrlService
import solmerix.target.augmetic.warrior.repository.LatestVideoRepository
import solmerix.target.augmetic.warrior.viewmodel.LatestVideoViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit

val latestVideoModule = module {
    // A factory builds a new service proxy on each lookup, but the singleton repository asks for
    // one only once.
    factory<VimeoDownloadUrlService> {
        provideVimeoDownloadUrlService(retrofit = get())
    }
    single {
        LatestVideoRepository(vimeoDownloadUrlService = get())
    }
    viewModel {
        LatestVideoViewModel(latestVideoRepository = get())
    }
}

private fun provideVimeoDownloadUrlService(retrofit: Retrofit): VimeoDownloadUrlService {
    return retrofit.create(VimeoDownloadUrlService::class.java)
}
