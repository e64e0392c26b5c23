package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterBeanMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.obleria.pkidb.dto.HolderDTO;

/**
 * Access to the tree of holders. Holders are named by their CHR (or token path) below their
 * parent.
 */
@RegisterBeanMapper(HolderDTO.class)
public interface HolderDAO {

	@SqlQuery("SELECT * FROM holder WHERE id = :id")
	HolderDTO getHolder(@Bind("id") Long id);

	/**
	 * IS NOT DISTINCT FROM lets a null parentId match root holders, which "= NULL" never would.
	 */
	@SqlQuery("SELECT id FROM holder WHERE certificate_type = :certificateType AND parent_id IS NOT DISTINCT FROM :parentId AND name = :name")
	Long getHolderId(@Bind("certificateType") int certificateType, @Bind("parentId") Long parentId, @Bind("name") String name);

	@SqlQuery("SELECT * FROM holder WHERE subject_id = :subjectId AND type = :type ORDER BY id")
	List<HolderDTO> getHolderListBySubjectAndType(@Bind("subjectId") Long subjectId, @Bind("type") String type);

	@SqlQuery("SELECT * FROM holder WHERE subject_id = :subjectId AND type = :type AND parent_id = :parentId ORDER BY id")
	List<HolderDTO> getHolderListBySubjectTypeAndParent(@Bind("subjectId") Long subjectId, @Bind("type") String type, @Bind("parentId") Long parentId);

	@SqlUpdate("INSERT INTO holder (parent_id, name, type, certificate_type, subject_id, content) VALUES (:parentId, :name, :type, :certificateType, :subjectId, :content)")
	@GetGeneratedKeys("id")
	long insert(@BindBean HolderDTO holder);

	@SqlUpdate("UPDATE holder SET subject_id = :subjectId WHERE id = :id")
	void updateSubjectId(@Bind("subjectId") Long subjectId, @Bind("id") Long holderId);

	/**
	 * Store a new holder.
	 *
	 * @param holder the holder to store
	 * @return the stored holder with its id
	 */
	default HolderDTO create(HolderDTO holder) {
		// Reads the row back, so the result carries the generated id and whatever the database
		// stored.
		return getHolder(insert(holder));
	}

	/**
	 * Walk a path of holder names from the root, e.g. /SRCA/DICA/DEVICE, to the last holder.
	 *
	 * @param path the names separated by '/'
	 * @param certificateType the certificate type of every holder on the path
	 * @return the id of the last holder or null if any is unknown
	 */
	default Long determineId(String path, int certificateType) {
		Long id = null;
		// The leading '/' is dropped before splitting, so "/SRCA/DICA" gives SRCA, DICA. A
		// trailing '/' adds no empty name, because split drops trailing empty strings.
		for (String name : path.substring(1).split("/")) {
			id = getHolderId(certificateType, id, name);
			// Stops at the first unknown name. Every level must have the same certificate type.
			if (id == null) {
				return null;
			}
		}
		return id;
	}

	/**
	 * The path of names from the root to a holder, e.g. the token path of a device holder.
	 *
	 * @param id the holder id
	 * @return the path, e.g. /SRCA/DICA/DEVICE
	 */
	default String getPath(Long id) {
		String path = "";
		// Walks up to the root and prepends each name, so the result starts with '/'. An unknown
		// id gives the empty string.
		for (HolderDTO holder = getHolder(id); holder != null; holder = holder.getParentId() == null ? null : getHolder(holder.getParentId())) {
			path = "/" + holder.getName() + path;
		}
		return path;
	}
}
