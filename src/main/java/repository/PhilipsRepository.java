package repository;

/**
 * The app-version service behind PhilipsSdk; PhilipsRepositoryImpl holds its API and token store.
 */
public interface PhilipsRepository {
}
