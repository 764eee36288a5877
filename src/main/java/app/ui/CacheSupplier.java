package app.ui;

import com.unity3d.ads.core.data.repository.AndroidCacheRepository;

public final class CacheSupplier implements Source {
    public final AndroidCacheRepository repository;
    public final int mode;

    public CacheSupplier(final AndroidCacheRepository repository, final int mode) {
        this.mode = mode;
        this.repository = repository;
    }

    @Override
    public final Object invoke() {
        // Mode 0 reads through a; every other mode reads through b.
        switch (this.mode) {
            case 0: {
                return AndroidCacheRepository.a(repository);
            }
            default: {
                return AndroidCacheRepository.b(repository);
            }
        }
    }
}
